/*
 * Resolves the package's MAIN/LAUNCHER activity through the package manager and builds it with a
 * full setup. It runs pending main-looper work, prints the visible view tree and draws the decor
 * view into a PNG. Before launching, VersionListServer serves versions.xml on the port taken from
 * the xml_01 URL, and the @After method stops it. main runs the class through JUnitCore, so it can
 * be started as a plain program.
 */
package com.caldafen.passwordhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import versionlist.VersionListServer;

/**
 * The start: launches the MAIN/LAUNCHER activity inside Robolectric the way a launcher does,
 * prints its view tree and saves a screenshot to target/screenshots. The version-list stand-in
 * (stubs/versionlist/versions.xml) is served at the address xml_01 names while the app runs.
 * Run: mvn -q test-compile exec:exec@launch  (or mvn test -Dtest=LaunchApp)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    /**
     * Stays null when the port was busy, which is why stopVersionList checks it.
     */
    private HttpServer versionList;

    public static void main(String[] args) {
        JUnitCore.main(LaunchApp.class.getName());
    }

    @After
    public void stopVersionList() {
        if (versionList != null) versionList.stop(0);
    }

    @Test
    public void launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        try {
            // Only the port of the xml_01 URL is used. A BindException is caught, so the launch
            // goes on without the server.
            versionList = VersionListServer.start(new File("stubs/versionlist/versions.xml"),
                    new URL(context.getString(R.string.xml_01)).getPort());
        } catch (BindException e) {
            System.out.println("Version list stand-in not started: its port is in use");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // found.get(0) requires at least one launcher activity in the package; with none it throws
        // IndexOutOfBoundsException.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        String name = found.get(0).activityInfo.name;
        intent.setClassName(context, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Class.forName returns Class<?>, so the cast to an Activity subclass is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs messages posted during setup, so the tree printed and drawn below reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + name);
        print(root, "");
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // Math.max(..., 1) keeps the bitmap at least 1x1, because createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File(dir, cls.getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints depth-first, indenting two spaces per level. A GONE view is skipped together with its
     * whole subtree, while INVISIBLE views are still printed.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() == View.GONE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Positive ids are shown by resource entry name; when the lookup throws, the numeric id is
        // printed instead.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" #").append(view.getId());
            }
        }
        // Text is appended in quotes only when it is non-empty.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}

/*
 * Exercises the app's version check against a local HTTP server that serves a versions XML file on
 * the port of the xml_01 URL. AsyncTask work is routed to a paused executor, so the check runs
 * only when a test calls runAll. The results are read back through MyApplication's getters and the
 * preferences. The tests cover a newer version and its market prompt, an older version, the
 * 72-hour wait between checks, and a server that is down.
 */
package com.caldafen.passwordhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import versionlist.VersionListServer;

/** The update check against the version-list stand-in served at xml_01; the app is version 1, "1.0". */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends AppTestSupport {
    /**
     * Holds the versions.xml file that the server reads on each request.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Queued tasks wait here until runAll, which returns how many it ran.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void deviceOnline() {
        // The device's state: Robolectric's networks (mobile connected) carry no type name, as a device's do.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        // This must be set before startMain so that the check started at login is queued here
        // rather than run.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        // Stopping the server frees the port for the next test, and shutdownNow drops any check
        // still queued.
        if (server != null) server.stop(0);
        background.shutdownNow();
    }

    @Test
    public void newerVersionIsRecordedAndItsPromptOpensTheMarket() throws Exception {
        serve(2, "1.1");
        MainActivity main = startMain();
        // The name reads "--" while a check is still pending.
        assertEquals("--", app.getLastVersionCheckName());
        background.runAll();
        idle();
        assertEquals("1.1", app.getLastVersionCheckName());
        // The served versionCode 2 is above the app's 1, so the name is the served one and the
        // new-version flag is set.
        assertTrue(app.getHasNewVersion());

        Thread.sleep(5100); // the prompt waits 5 s after login
        ActivityController<?> mainScreen = started.get(0);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Main is paused while settings is shown and resumed on return; the prompt is looked for
        // only after the resume.
        mainScreen.pause();
        SettingsActivity settings = follow(main, SettingsActivity.class);
        assertEquals("1.1", ((TextView) settings.findViewById(R.id.tv_settings_version)).getText().toString());
        shadowOf(settings).clickMenuItem(R.id.action_back);
        finishInto(settings, main);
        mainScreen.resume();
        idle();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_140), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The positive button opens the market page for the app's own package.
        assertEquals("market://details?id=com.caldafen.passwordhome", market.getDataString());
    }

    @Test
    public void olderVersionGivesTheCurrentNameAndAServerDownGivesCheckFailed() throws Exception {
        serve(0, "0.9");
        startMain();
        background.runAll();
        idle();
        assertEquals("1.0", app.getLastVersionCheckName());
        // The served versionCode 0 is not above 1, so the app reports its own name, 1.0, and no
        // new version.
        assertFalse(app.getHasNewVersion());

        server.stop(0);
        server = null;
        restartMain(); // within 72 hours: no new check
        // No task is queued, so no check ran and the earlier name is kept even though the server
        // is gone.
        assertEquals(0, background.runAll());
        assertEquals("1.0", app.getLastVersionCheckName());

        app.getSharedPreferences().edit()
                .putLong("lastVersionCheckTime", System.currentTimeMillis() - 73 * 3600 * 1000L).commit();
        restartMain();
        assertEquals("--", app.getLastVersionCheckName());
        background.runAll();
        idle();
        // With nothing listening on the port, the check ends with the text_105 name.
        assertEquals(app.getString(R.string.text_105), app.getLastVersionCheckName());
    }

    private void restartMain() {
        // The most recent controller is taken through pause, stop and destroy before a fresh
        // MainActivity starts.
        started.remove(started.size() - 1).pause().stop().destroy();
        startMain();
    }

    private void serve(int versionCode, String versionName) throws Exception {
        File file = dir.newFile("versions.xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Versions><versionCode>" + versionCode
                + "</versionCode><versionName>" + versionName + "</versionName></Versions>\n").getBytes(StandardCharsets.UTF_8));
        // The server's path is the file name, /versions.xml, and its port is the one in xml_01, so
        // the app's URL reaches this file only if its path matches.
        server = VersionListServer.start(file, new URL(app.getString(R.string.xml_01)).getPort());
    }
}

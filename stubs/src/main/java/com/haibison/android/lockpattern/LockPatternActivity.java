// Stand-in for the lock-pattern library, written from the app's callers (SetPWDActivity, InputPWDActivity,
// MainActivity, MyActivity, MyActionBarActivity, LPEncrypter).
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.haibison.android.lockpattern.util.IEncrypter;
import com.haibison.android.lockpattern.widget.LockPatternView;
import com.haibison.android.lockpattern.widget.LockPatternView.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * ACTION_CREATE_PATTERN: draw a pattern and tap Confirm; RESULT_OK carries EXTRA_PATTERN = encrypter.encrypt(cells).
 * ACTION_COMPARE_PATTERN: EXTRA_PATTERN holds that value; RESULT_OK on a match, RESULT_FAILED after
 * MAX_TRIES wrong tries. Back gives RESULT_CANCELED. The encrypter class is named by the activity's
 * meta-data "encrypterClass".
 */
public class LockPatternActivity extends Activity {
    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.COMPARE_PATTERN";
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.PATTERN";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    public static final int RESULT_FORGOT_PATTERN = RESULT_FIRST_USER + 2;
    public static final String META_ENCRYPTER_CLASS = "encrypterClass";
    public static final int MIN_CELLS = 4;
    public static final int MAX_TRIES = 5;

    private static final String STATE_CELLS = "cells";
    private static final String STATE_TRIES = "tries";

    private IEncrypter encrypter;
    private boolean create;
    private int tries;
    private LockPatternView patternView;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        encrypter = loadEncrypter();
        create = ACTION_CREATE_PATTERN.equals(getIntent().getAction());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        root.addView(message);
        patternView = new LockPatternView(this);
        root.addView(patternView);

        LinearLayout buttons = new LinearLayout(this);
        Button clear = new Button(this);
        clear.setText("Clear");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patternView.clearPattern();
            }
        });
        Button confirm = new Button(this);
        confirm.setText("Confirm");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        buttons.addView(clear);
        buttons.addView(confirm);
        root.addView(buttons);
        setContentView(root);

        message.setText(create ? "Draw a pattern of at least " + MIN_CELLS + " dots, then tap Confirm"
                : "Draw your pattern, then tap Confirm");
        if (savedInstanceState != null) {
            tries = savedInstanceState.getInt(STATE_TRIES);
            ArrayList<Integer> ids = savedInstanceState.getIntegerArrayList(STATE_CELLS);
            if (ids != null) {
                List<Cell> cells = new ArrayList<Cell>();
                for (int id : ids)
                    cells.add(Cell.of(id));
                patternView.setPattern(cells);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Cell c : patternView.getPattern())
            ids.add(c.getId());
        outState.putIntegerArrayList(STATE_CELLS, ids);
        outState.putInt(STATE_TRIES, tries);
    }

    private IEncrypter loadEncrypter() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String name = info.metaData == null ? null : info.metaData.getString(META_ENCRYPTER_CLASS);
            // With no meta-data this stub throws, while the library runs without an encrypter and
            // returns a SHA-1 of the pattern instead.
            if (name == null)
                throw new IllegalStateException("meta-data " + META_ENCRYPTER_CLASS + " is missing");
            return Class.forName(name).asSubclass(IEncrypter.class).getDeclaredConstructor().newInstance();
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the pattern encrypter", e);
        }
    }

    private void onConfirm() {
        List<Cell> cells = patternView.getPattern();
        if (create) {
            if (cells.size() < MIN_CELLS) {
                message.setText("Connect at least " + MIN_CELLS + " dots");
                patternView.clearPattern();
                return;
            }
            // A single drawing and one Confirm create the pattern here, while the library's
            // activity has the pattern drawn a second time to confirm it before RESULT_OK.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, encrypter.encrypt(this, cells)));
            finish();
            return;
        }
        if (cells.isEmpty())
            return;
        if (cells.equals(expectedPattern())) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        tries++;
        patternView.clearPattern();
        if (tries >= MAX_TRIES) {
            setResult(RESULT_FAILED);
            finish();
        } else {
            message.setText("Wrong pattern, " + (MAX_TRIES - tries) + " tries left");
        }
    }

    private List<Cell> expectedPattern() {
        char[] stored = getIntent().getCharArrayExtra(EXTRA_PATTERN);
        if (stored == null)
            return null;
        try {
            return encrypter.decrypt(this, stored);
        } catch (RuntimeException e) {
            return null;
        }
    }
}

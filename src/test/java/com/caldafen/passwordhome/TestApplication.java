package com.caldafen.passwordhome;

/**
 * MyApplication as the tests' host runs it. Android never calls Application.onTerminate on a device,
 * but Robolectric calls it after every test, and MyApplication.onTerminate ends the process
 * (System.exit), which would end the test JVM. Here it only counts the calls.
 */
public class TestApplication extends MyApplication {
    static int terminations;

    @Override
    public void onTerminate() {
        terminations++;
    }
}

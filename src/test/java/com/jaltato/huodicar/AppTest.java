/*
 * Base class that gives every Robolectric test a fresh app process, once before a class's first
 * test and again after each test, once StandIns.stopAll has run.
 */
package com.jaltato.huodicar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Base of the tests of the app in its host: each test begins as in a new process and leaves no stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void newProcess() throws Exception {
        AppStart.newProcess();
    }

    @After
    public void stopStandIns() throws Exception {
        // Runs before the reset below, so the next test's process starts with none of StandIns
        // running.
        StandIns.stopAll();
        AppStart.newProcess();
    }
}

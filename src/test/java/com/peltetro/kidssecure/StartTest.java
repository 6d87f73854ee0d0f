/*
 * Starts the backend for each test and launches the app from its launcher intent with all
 * permissions granted, expecting it to end on the login screen.
 */
package com.peltetro.kidssecure;

import static org.junit.Assert.assertTrue;

import com.peltetro.kidssecure.common.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherWithoutSessionReachesLogin() throws Exception {
        AppDriver app = new AppDriver();
        AppDriver.grantAll();
        app.start(AppDriver.launcherIntent());
        assertTrue(app.reaches(LoginActivity.class, 5000));
        // Texts are collected from the whole window, so the label may sit on any view of the login
        // screen.
        assertTrue(AppDriver.texts(app.current.getWindow().getDecorView()).contains("Sign in with OTP"));
    }
}

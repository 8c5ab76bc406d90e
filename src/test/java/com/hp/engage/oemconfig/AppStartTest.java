/*
 * Checks that the test runtime creates MainApp as the application and that its start-up leaves
 * both the device-admin and the UEFI manager non-null.
 */
package com.hp.engage.oemconfig;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Android creates MainApp, and init() prepares the managers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void createdAppPreparesTheManagers() {
        Application app = RuntimeEnvironment.getApplication();
        // If this fails, the static getters' cast to MainApp would throw instead.
        assertTrue(app instanceof MainApp);
        assertNotNull(MainApp.getDeviceAdminManager(app));
        assertNotNull(MainApp.getHPUEFIManager(app));
    }
}

/*
 * Covers OEMConfigService's lifecycle. Creating it marks it running and registers one
 * ManagedConfigurationsUpdateReceiver for each of the two restriction actions. Its foreground
 * notification opens MainActivity on every tap. stop() goes through a start command that makes the
 * service stop itself and leave the foreground; destroying it then clears the running flag and
 * unregisters the receiver.
 */
package com.hp.engage.oemconfig.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.hp.engage.oemconfig.TestHost;
import com.hp.engage.oemconfig.receivers.ManagedConfigurationsUpdateReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** While the service runs, its receiver is registered; stop() ends it. */
@RunWith(RobolectricTestRunner.class)
public class OEMConfigServiceTest {
    @Rule
    public final TestHost mHost = new TestHost();
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Counts registered receivers of that class whose filter has the action, so duplicates would
     * show as more than 1.
     */
    private long receiversFor(String action) {
        return shadowOf(mApp).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof ManagedConfigurationsUpdateReceiver
                        && w.intentFilter.hasAction(action))
                .count();
    }

    @Test
    public void theForegroundNotificationOpensTheResultsOnEachTap() throws Exception {
        ServiceController<OEMConfigService> service = Robolectric.buildService(OEMConfigService.class).create();
        // Two sends prove the foreground notification's PendingIntent stays usable after the first
        // tap.
        TestHost.tapTwice(mApp, shadowOf(service.get()).getLastForegroundNotification().contentIntent);
        service.destroy();
    }

    @Test
    public void registersTheReceiverWhileRunningAndStops() {
        ServiceController<OEMConfigService> service = Robolectric.buildService(OEMConfigService.class).create();
        assertTrue(OEMConfigService.isRunning(mApp));
        assertEquals(1, receiversFor(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        assertEquals(1, receiversFor(ManagedConfigurationsUpdateReceiver.OEM_RESTRICTIONS_CHANGED));

        OEMConfigService.stop(mApp);
        // stop() only requests a start, so the recorded intent is delivered here as start id 2.
        service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // The host destroys a service that stopped itself.
        service.destroy();
        assertFalse(OEMConfigService.isRunning(mApp));
        assertEquals(0, receiversFor(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }
}

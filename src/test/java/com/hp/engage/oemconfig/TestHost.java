package com.hp.engage.oemconfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.hp.engage.oemconfig.services.OEMConfigService;
import com.hp.engage.oemconfig.storage.ConfigChangedStateManager;
import com.hp.engage.oemconfig.storage.ResultManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * A rule that does the host's part that Robolectric leaves out: WorkManager's start-up, and a fresh process
 * for each test (the app's singletons and the service's running flag start anew).
 */
public final class TestHost extends ExternalResource {
    @Override
    protected void before() throws ReflectiveOperationException {
        reset(ResultManager.class, "INSTANCE", null);
        reset(ConfigChangedStateManager.class, "INSTANCE", null);
        reset(OEMConfigService.class, "RUNNING", false);
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    /**
     * Runs the enqueued work of the given worker class, as WorkManager does once its delay is met.
     */
    public static void runDelayedWork(Context context, Class<?> worker) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(worker.getName()).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(info.getId());
            }
        }
    }

    /**
     * Taps a notification's content twice, as the user does; each tap opens MainActivity.
     */
    public static void tapTwice(Application app, PendingIntent contentIntent) throws PendingIntent.CanceledException {
        for (int tap = 0; tap < 2; tap++) {
            contentIntent.send();
            assertEquals(MainActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Override
    protected void after() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private static void reset(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

/*
 * Runs l1 twice and checks the outcome each time. The first run uses the application and an
 * OPEN_CHANNEL intent. The second uses a context whose startService throws, and the test expects
 * that failure to be logged rather than thrown.
 */
package com.xiaomi.mipush.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import com.xiaomi.push.service.XMPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The runnable starts the service it was given; a refused start is only logged. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStarterTest {

    @Test
    public void startsTheGivenServiceAndOnlyLogsARefusal() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, XMPushService.class).setAction("com.xiaomi.push.OPEN_CHANNEL");

        new l1(app, intent).run();
        // The shadow application records started services instead of starting them.
        // getNextStartedService returns the intent l1 passed on.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(intent.getComponent(), started.getComponent());
        assertEquals("com.xiaomi.push.OPEN_CHANNEL", started.getAction());

        // startService here always throws, which shows how l1 treats a refused start.
        ContextWrapper refusing = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("not allowed to start service");
            }
        };
        new l1(refusing, intent).run();
        // The test only reaches this line if run() did not propagate the exception. The
        // exception's message must then be the first MiPushLog entry.
        assertEquals("not allowed to start service", ShadowLog.getLogsForTag("MiPushLog").get(0).msg);
    }
}

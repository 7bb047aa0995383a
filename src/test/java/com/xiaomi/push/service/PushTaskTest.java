/*
 * Runs l1 twice against a Robolectric XMPushService: once with a three-byte payload and once with
 * an empty one. It then reads the MiPushLog entries. The first entry must report the send with its
 * byte count and package. The last must be the service's reason-10 disconnect line carrying the
 * empty-payload exception.
 */
package com.xiaomi.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The push task hands service, package and payload to the sender and reports a send failure with reason 10. */
@RunWith(RobolectricTestRunner.class)
public class PushTaskTest {

    @Test
    public void sendsThePayloadAndReportsAFailureToTheService() {
        XMPushService service = Robolectric.setupService(XMPushService.class);

        new l1(service, 1, "com.lanlatro.aipeilian", new byte[]{1, 2, 3}).b();
        // An empty payload is the case expected to end in the failure report.
        new l1(service, 1, "com.lanlatro.aipeilian", new byte[0]).b();

        List<String> log = ShadowLog.getLogsForTag("MiPushLog").stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals("send mi push message of 3 bytes for com.lanlatro.aipeilian", log.get(0));
        // The assertion message is the last entry itself, so a mismatch shows the actual text. \d+
        // stands for the service hash code that r prints.
        assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).matches("disconnect \\d+, reason 10, app.model.r5: payload of com.lanlatro.aipeilian is empty"));
    }
}

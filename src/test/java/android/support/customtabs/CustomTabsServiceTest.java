/*
 * Checks the ICustomTabsService marshalling inside one process. A Binder whose onTransact hands
 * each parcel to a local Stub is wrapped by asInterface in the proxy, and the stub records every
 * call it receives as one line of text. The single test makes every call once, checks each return
 * value as it comes back through the reply parcel, then compares the recorded lines, in call
 * order, with the expected ones.
 */
package android.support.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls made through the binder proxy reach the Stub implementation with the same arguments and return its results. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabsServiceTest {

    /**
     * Each stub call appends one line, so the list's order is the order in which the proxy calls
     * arrived.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * The stub side receives a callback rebuilt from this binder rather than this object, which is
     * why seen compares binders instead of callback objects.
     */
    private final ICustomTabsCallback callback = new ICustomTabsCallback.Default() {
        private final Binder binder = new Binder();

        @Override
        public android.os.IBinder asBinder() {
            return binder;
        }
    };

    /**
     * Builds one line per call: the method name, " cb" when the callback's binder is this test's
     * or " other-cb" otherwise, then each argument, with a Bundle shown by its "k" string. For
     * example, postMessage with 5, the uri and bundle("f") gives "postMessage cb 5 <uri> f".
     */
    private String seen(String name, ICustomTabsCallback cb, Object... args) {
        StringBuilder call = new StringBuilder(name).append(cb == null ? "" : cb.asBinder() == callback.asBinder() ? " cb" : " other-cb");
        for (Object arg : args) {
            call.append(' ').append(arg instanceof Bundle ? ((Bundle) arg).getString("k") : arg);
        }
        calls.add(call.toString());
        return call.toString();
    }

    private final ICustomTabsService.Stub service = new ICustomTabsService.Stub() {
        @Override
        public Bundle extraCommand(String command, Bundle extras) {
            // A null callback adds no cb marker, so this line is just the name and arguments, as
            // with warmup.
            seen("extraCommand", null, command, extras);
            return bundle("done " + command);
        }

        @Override
        public boolean newSession(ICustomTabsCallback cb) {
            // seen returns the built line and so never null, which makes every boolean method
            // answer true once it has recorded the call.
            return seen("newSession", cb) != null;
        }

        @Override
        public boolean notifyUri(ICustomTabsCallback cb, Uri uri) {
            return seen("notifyUri", cb, uri) != null;
        }

        @Override
        public boolean postMessage(ICustomTabsCallback cb, int value, Uri uri, Bundle extras) {
            return seen("postMessage", cb, value, uri, extras) != null;
        }

        @Override
        public boolean prefetchUrl(ICustomTabsCallback cb, Uri uri, Bundle extras) {
            return seen("prefetchUrl", cb, uri, extras) != null;
        }

        @Override
        public boolean prefetchWithBundles(ICustomTabsCallback cb, Uri uri, Bundle extras, List<Bundle> bundles) {
            // Only the list's first bundle is recorded; the test sends a one-element list.
            return seen("prefetchWithBundles", cb, uri, extras, bundles.get(0)) != null;
        }

        @Override
        public int requestChannel(ICustomTabsCallback cb, String name, Bundle extras) {
            seen("requestChannel", cb, name, extras);
            // Returns the name's length, so "chan" must come back as 4 through the reply parcel.
            return name.length();
        }

        @Override
        public boolean setRelationship(ICustomTabsCallback cb, Uri uri, int value, Bundle extras) {
            return seen("setRelationship", cb, uri, value, extras) != null;
        }

        @Override
        public boolean setSessionExtras(ICustomTabsCallback cb, Bundle extras) {
            return seen("setSessionExtras", cb, extras) != null;
        }

        @Override
        public boolean updateVisuals(ICustomTabsCallback cb, Bundle extras) {
            return seen("updateVisuals", cb, extras) != null;
        }

        @Override
        public boolean warmup(long value) {
            return seen("warmup", null, value) != null;
        }
    };

    /**
     * Each Bundle carries its tag under "k", which both seen and the extraCommand check read back.
     */
    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("k", value);
        return bundle;
    }

    @Test
    public void proxyCallsReachTheStubWithTheirArguments() throws RemoteException {
        // A binder of another process: no local interface, so asInterface wraps it in the Proxy.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // The stub's onTransact unpacks the arguments and writes the reply into the parcel
                // the proxy then reads.
                return service.onTransact(code, data, reply, flags);
            }
        };
        ICustomTabsService client = ICustomTabsService.Stub.asInterface(remote);
        // A different object shows the calls really go through the proxy's parcels and not
        // straight to the stub.
        assertNotSame(service, client);
        Uri uri = Uri.parse("https://example.org/lesson");

        assertTrue(client.warmup(42L));
        assertTrue(client.newSession(callback));
        assertTrue(client.prefetchWithBundles(callback, uri, bundle("a"), Collections.singletonList(bundle("b"))));
        // The returned Bundle crosses the reply parcel; "done cmd" shows that both the argument
        // and the result arrive intact.
        assertEquals("done cmd", client.extraCommand("cmd", bundle("c")).getString("k"));
        assertTrue(client.setSessionExtras(callback, bundle("d")));
        assertTrue(client.notifyUri(callback, uri));
        assertEquals(4, client.requestChannel(callback, "chan", bundle("e")));
        assertTrue(client.postMessage(callback, 5, uri, bundle("f")));
        assertTrue(client.updateVisuals(callback, bundle("g")));
        assertTrue(client.prefetchUrl(callback, uri, bundle("h")));
        assertTrue(client.setRelationship(callback, uri, 9, bundle("i")));

        String u = uri.toString();
        // Checks order and arguments together; each expected line is formatted the way seen builds
        // it.
        assertEquals(List.of("warmup 42", "newSession cb", "prefetchWithBundles cb " + u + " a b", "extraCommand cmd c",
                "setSessionExtras cb d", "notifyUri cb " + u, "requestChannel cb chan e", "postMessage cb 5 " + u + " f",
                "updateVisuals cb g", "prefetchUrl cb " + u + " h", "setRelationship cb " + u + " 9 i"), calls);
    }
}

package com.lanlatro.aipeilian.practice.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanlatro.aipeilian.Harness;
import com.lanlatro.aipeilian.MainActivity;
import com.lanlatro.aipeilian.bean.BackupTokenBean;
import com.lanlatro.aipeilian.stand_in.Backend;

import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP API client against the backend stand-in: token header, cache branches. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    @Test
    public void serverCallCarriesTheStoredTokenAndItsAnswerReachesTheCaller() throws Exception {
        Backend backend = Harness.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Saving the user from the Dart side stores the token that later API calls send.
        Harness.dart(main, "saveUser", Map.of("token", "tok-http"));

        BaseResponse<BackupTokenBean> answer = RetrofitClient.getApiService().getBackupToken().blockingFirst();

        assertEquals("tok-http", backend.getLastJwtToken());
        assertTrue(answer.isSuccess());
        // The endpoint comes back without the base URL's trailing slash.
        assertEquals(backend.getBaseUrl(), answer.getResult().getEndPoint() + "/");
        assertEquals(backend.getOssBucket(), answer.getResult().getOssBucket());
        // The expiration is in seconds, so it is compared with the current time divided by 1000.
        assertTrue(answer.getResult().getExpiration() > System.currentTimeMillis() / 1000);
    }

    @Test
    public void onlineAnswersAreCachedAndServedFromTheCacheOffline() throws Exception {
        Backend backend = Harness.start();
        String url = backend.serveFile("http-test/sheet.json", "{\"bars\":4}".getBytes());
        try (Response online = get(url)) {
            // Online answers are marked cacheable for 60 seconds.
            assertEquals("public, max-age=60", online.header("Cache-Control"));
            assertEquals("{\"bars\":4}", online.body().string());
        }

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking the default network inactive switches the client to its offline rule.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        try (Response offline = get(url)) {
            // 259200 seconds is 3 days (3 × 86400) of allowed staleness, and only-if-cached
            // forbids reaching the server.
            assertEquals("public, only-if-cached, max-stale=259200", offline.header("Cache-Control"));
            assertEquals("{\"bars\":4}", offline.body().string());
        }
        // One download in total: the offline answer came from the cache.
        assertEquals(1, backend.downloadCount("http-test/sheet.json"));
        try (Response uncached = get(backend.serveFile("http-test/other.json", new byte[]{1}))) {
            // The path was never fetched online, so there is no cached copy, and the offline
            // request ends with 504 without a download.
            assertEquals(504, uncached.code());
        }
    }

    private static Response get(String url) throws Exception {
        // Uses RetrofitClient's shared OkHttpClient, so the same rewrites and cache apply as for
        // API calls.
        return RetrofitClient.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
    }
}

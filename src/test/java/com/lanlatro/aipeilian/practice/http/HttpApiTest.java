package com.lanlatro.aipeilian.practice.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lanlatro.aipeilian.Harness;
import com.lanlatro.aipeilian.MainActivity;
import com.lanlatro.aipeilian.bean.BackupTokenBean;
import com.lanlatro.aipeilian.stand_in.Backend;

import app.common.PrefsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The HTTP API client against the backend stand-in: token header, cache branches, the answer observer's branches. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    @Test
    public void serverCallCarriesTheStoredTokenAndItsAnswerReachesTheCaller() throws Exception {
        Backend backend = Harness.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.dart(main, "saveUser", Map.of("token", "tok-http"));

        BaseResponse<BackupTokenBean> answer = RetrofitClient.getApiService().getBackupToken().blockingFirst();

        assertEquals("tok-http", backend.getLastJwtToken());
        assertTrue(answer.isSuccess());
        assertEquals(backend.getBaseUrl(), answer.getResult().getEndPoint() + "/");
        assertEquals(backend.getOssBucket(), answer.getResult().getOssBucket());
        assertTrue(answer.getResult().getExpiration() > System.currentTimeMillis() / 1000);
    }

    @Test
    public void onlineAnswersAreCachedAndServedFromTheCacheOffline() throws Exception {
        Backend backend = Harness.start();
        String url = backend.serveFile("http-test/sheet.json", "{\"bars\":4}".getBytes());
        try (Response online = get(url)) {
            assertEquals("public, max-age=60", online.header("Cache-Control"));
            assertEquals("{\"bars\":4}", online.body().string());
        }

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        try (Response offline = get(url)) {
            assertEquals("public, only-if-cached, max-stale=259200", offline.header("Cache-Control"));
            assertEquals("{\"bars\":4}", offline.body().string());
        }
        assertEquals(1, backend.downloadCount("http-test/sheet.json"));
        try (Response uncached = get(backend.serveFile("http-test/other.json", new byte[]{1}))) {
            assertEquals(504, uncached.code());
        }
    }

    private static Response get(String url) throws Exception {
        return RetrofitClient.getOkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
    }

    @Test
    public void observerPassesCode200OnAndClearsTheTokenWhenItExpired() throws Exception {
        Harness.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Object> results = new ArrayList<>();
        ApiDisposableObserver<BaseResponse<String>> observer = new ApiDisposableObserver<BaseResponse<String>>(true) {
            @Override
            public void onResult(BaseResponse<String> o) {
                results.add(o.getMessage());
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
            }
        };
        Observable.just(response(200, "ok")).subscribe(observer);
        assertEquals(List.of("ok"), results);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());

        for (int code : new int[]{401, 1002}) {
            PrefsManager.getDefault().putString("token", "tok-old");
            Observable.just(response(code, "expired")).subscribe(new ApiDisposableObserver<BaseResponse<String>>() {
                @Override
                public void onResult(BaseResponse<String> o) {
                    results.add(o);
                }
            });
            assertEquals("", PrefsManager.getDefault().getString("token"));
            assertEquals("跳转登录页", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, results.size());
    }

    private static BaseResponse<String> response(int code, String message) {
        BaseResponse<String> response = new BaseResponse<>();
        response.setCode(code);
        response.setMessage(message);
        return response;
    }
}

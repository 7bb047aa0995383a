/*
 * Builds the JSON string of app and user info handed to the web page. Device, build, time-zone and
 * network facts go into an "appInfo" map, and token, user, membership and stored preference values
 * go into a "userInfo" map. Each map is turned into a JSONObject, and the two are joined by hand
 * into one enclosing object.
 */
package com.lanlatro.x5_webview;

import android.os.Build;
import android.util.Log;

import com.lanlatro.aipeilian.bean.CentralCInfoBean;

import app.common.AppContext;
import app.common.AppPrefs;
import app.common.AppUtils;
import app.common.DeviceUtils;
import app.common.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPayloadBuilder {

    /**
     * Result has the shape {"appInfo":{...},"userInfo":{...}}; key order inside each object
     * follows the HashMap, not insertion order.
     */
    public static String buildInfoJson(String token, int userId, int memberLevel, CentralCInfoBean centralCInfoBean) {
        Map<String, Object> appInfo = new HashMap<>();
        appInfo.put("device", DeviceUtils.getDeviceId(AppContext.getContext()));
        // Tablets report "androidPad", phones "android", while clientType stays "android" for
        // both.
        appInfo.put("application", AppUtils.isTablet(AppContext.getContext()) ? "androidPad" : "android");
        appInfo.put("clientType", "android");
        appInfo.put("timeZone", TimeZone.getDefault().getID());
        appInfo.put("version", AppUtils.getVersionName(AppContext.getContext()));
        appInfo.put("model", Build.MODEL);
        appInfo.put("osVersion", Build.VERSION.RELEASE);
        appInfo.put("network", NetworkUtils.getNetworkType(AppContext.getContext()));
        JSONObject object = new JSONObject(appInfo);

        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("uid", userId);
        userInfo.put("role", "");
        // The token is sent with a "Bearer " prefix, so a token "abc" becomes "Bearer abc".
        userInfo.put("Jwt-Token", "Bearer " + token);
        userInfo.put("memberLevel", memberLevel);
        // A list of integers read from preferences under the key "guideTypes-1".
        userInfo.put("guideTypes", AppPrefs.getInstance().getIntegerList("guideTypes-1"));
        if (centralCInfoBean != null) {
            try {
                // centralCInfoBean.toString() must yield JSON object text; if parsing fails the
                // stack trace is printed and pianoCheckDic is left out, so the rest of the payload
                // is still built.
                userInfo.put("pianoCheckDic", new JSONObject(centralCInfoBean.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        userInfo.put("readingMusicType", AppPrefs.getInstance().getString("readingMusicType"));
        Log.e("here", AppPrefs.getInstance().getString("readingMusicType"));
        if (centralCInfoBean != null) {
            try {
                userInfo.put("pianoCheckDic", new JSONObject(centralCInfoBean.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject userInfoObject = new JSONObject(userInfo);

        // Plain concatenation works because both toString() results are already valid JSON
        // objects.
        String json = "{\"appInfo\":" + object.toString() + ",\"userInfo\":" + userInfoObject.toString() + "}";
        return json;
    }
}

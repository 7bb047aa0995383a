/*
 * A lazily created singleton over the "sp_ai_practice" SharedPreferences file. Besides plain
 * booleans and strings, it stores integer lists as Gson JSON. Arbitrary objects are stored as
 * Base64 text of Java serialization, and getObject reverses putObject. Writes use apply, so they
 * reach disk asynchronously.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppPrefs {
  /**
   * volatile is required for the double-checked locking in getInstance to publish a fully built
   * instance.
   */
  private static volatile AppPrefs instance;

  /**
   * AppContext.get() runs during construction, that is, on the first getInstance call.
   */
  private SharedPreferences prefs = AppContext.get().getSharedPreferences("sp_ai_practice", Context.MODE_PRIVATE);

  public static AppPrefs getInstance() {
    if (instance == null) {
      synchronized (AppPrefs.class) {
        if (instance == null) {
          instance = new AppPrefs();
        }
      }
    }
    return instance;
  }

  private AppPrefs() {

  }

  public Boolean getBoolean(String paramName, Boolean defaultValue) {
    return prefs.getBoolean(paramName, defaultValue);
  }

  public List<Integer> getIntegerList(String key) {
    ArrayList<Integer> arrayList = new ArrayList<>();
    String string = prefs.getString(key, null);
    // A missing or empty value gives an empty list instead of null; "[1,2,3]" parses to [1, 2, 3].
    if (TextUtils.isEmpty(string)) {
      return arrayList;
    }
    return new Gson().fromJson(string, new TypeToken<List<Integer>>() {
    }.getType());
  }

  public Object getObject(String key) {
    String string = prefs.getString(key, null);
    try {
      // Empty text and the literal "null" both mean no object, and decode or deserialization
      // errors are logged by root cause and also give null.
      if (!TextUtils.isEmpty(string) && !"null".equals(string)) {
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
        return new ObjectInputStream(byteArrayInputStream).readObject();
      }
      return null;
    } catch (Exception e) {
      AppLogger.DebugLogger.getInstance().error(ThrowableUtils.getRootCauseMessage(e));
      return null;
    }
  }


  public String getString(String key) {
    return getString(key, "");
  }

  public String getString(String key, String defaultValue) {
    return prefs.getString(key, defaultValue);
  }


  public void putBoolean(String paramName, Boolean value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(paramName, value);
    editor.apply();
  }

  public void putString(String paramName, String value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(paramName, value);
    editor.apply();
  }

  public void putObject(String key, Object object) {
    String encoded;
    try {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      new ObjectOutputStream(byteArrayOutputStream).writeObject(object);
      // Base64.DEFAULT output may contain line breaks, which the DEFAULT decode in getObject
      // accepts.
      encoded = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));

    } catch (Exception e) {
      AppLogger.DebugLogger.getInstance().error(ThrowableUtils.getRootCauseMessage(e));
      encoded = null;
    }
    // When serialization fails, null is written, which removes the key, so getObject then returns
    // null.
    prefs.edit().putString(key, encoded).apply();
  }
}

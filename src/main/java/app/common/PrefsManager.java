/*
 * Caches one wrapper per SharedPreferences file name so repeated lookups reuse the same instance.
 * getDefault opens "sp_ai_practice", the same file AppPrefs uses. Values are read with fixed
 * fallbacks, and strings are written with apply.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PrefsManager {
  private static Map<String, PrefsManager> cache = new HashMap<String, PrefsManager>();

  private SharedPreferences prefs;

  public static PrefsManager getDefault() {
    return getInstance("sp_ai_practice");
  }


  public static PrefsManager getInstance(String paramName) {
    // A null or whitespace-only name falls back to "spUtils", so getInstance(" ") and
    // getInstance(null) share one cached instance.
    if (isBlank(paramName))
      paramName = "spUtils";
    PrefsManager prefsManager = cache.get(paramName);
    // The first request for a name opens the file, and later requests return the cached wrapper.
    if (prefsManager == null) {
      prefsManager = new PrefsManager(paramName);
      cache.put(paramName, prefsManager);
    }
    return prefsManager;
  }

  private PrefsManager(String preferencesName) {
    this.prefs = AppContext.get().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
  }

  private static boolean isBlank(String name) {
    if (name == null) {
      return true;
    }
    int length = name.length();
    // Returns false at the first non-whitespace character; an empty string has no characters and
    // counts as blank.
    for (int j = 0; j < length; j++) {
      if (!Character.isWhitespace(name.charAt(j))) {
        return false;
      }
    }
    return true;
  }


  /**
   * 获取长整数值
   *
   * @param paramName 参数名称
   * @return long
   */
  public long getLong(String paramName) {
    // An absent key reads as -1, so RecordPaths hashes "-1" plus the time when no uid is stored.
    return getLong(paramName, -1L);
  }

  /**
   * 获取长整数值
   *
   * @param paramName 参数名称
   * @param defaultValue 默认值
   * @return long
   */
  public long getLong(String paramName, long defaultValue) {
    return this.prefs.getLong(paramName, defaultValue);
  }

  public String getString(String key) {
    return getString(key, "");
  }

  public String getString(String key, String defaultValue) {
    return this.prefs.getString(key, defaultValue);
  }

  public void putString(String paramName, String value) {
    prefs.edit().putString(paramName, value).apply();
  }

}

/*
 * Times a code section with static state: start records a tag and a start time, and logElapsed
 * logs the milliseconds since then. Both do nothing while enabled is false.
 */
package app.common;

import android.text.TextUtils;

public class StopWatch {
  private static long elapsedMillis;
  private static boolean enabled;
  private static long startMillis;
  private static String tag;

  public static void logElapsed() {
    if (enabled) {
      // There is one shared start time, so nested timings overwrite each other.
      elapsedMillis = System.currentTimeMillis() - startMillis;
      AppLogger.DebugLogger.getInstance().debug(String.format(" %s run time:%s ms", tag, Long.valueOf(elapsedMillis)));
    }
  }

  public static void start(String tag) {
    start(null, tag);
  }

  public static void start(String param1, String tag) {
    if (enabled) {
      elapsedMillis = 0L;
      TextUtils.isEmpty(param1);
      StopWatch.tag = tag;
      startMillis = System.currentTimeMillis();
    }
  }
}

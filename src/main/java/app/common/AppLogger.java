/*
 * Wraps android.util.Log in one shared logger whose messages all carry the tag "AppLogger". Every
 * way in, whether the Companion provider, the DebugLogger provider field or the static methods of
 * the nested DebugLogger class, returns the same INSTANCE. The long-named methods hand off to the
 * one-letter ones.
 */
package app.common;

import android.util.Log;

/**
 * The app's one logger over {@link Log}. Callers reach the same instance as
 * {@code AppLogger.Companion.getInstance()}, {@code AppLogger.DebugLogger.getInstance()} /
 * {@code getLogger()}, or through the nested {@link DebugLogger} type.
 */
public final class AppLogger {

    public interface Provider {
        AppLogger getInstance();

        AppLogger getLogger();
    }

    /**
     * Created when the class loads, so every getter returns this one object without any locking.
     */
    private static final AppLogger INSTANCE = new AppLogger("AppLogger");

    public static final Provider Companion = new Provider() {
        @Override
        public AppLogger getInstance() {
            return INSTANCE;
        }

        @Override
        public AppLogger getLogger() {
            return INSTANCE;
        }
    };

    /**
     * This field shares its name with the nested class below; a call written as
     * AppLogger.DebugLogger.getInstance() returns INSTANCE whichever of the two it reaches.
     */
    public static final Provider DebugLogger = Companion;

    public static final class DebugLogger {
        private DebugLogger() {
        }

        public static AppLogger getInstance() {
            return INSTANCE;
        }

        public static AppLogger getLogger() {
            return INSTANCE;
        }
    }

    private final String tag;

    private AppLogger(String tag) {
        this.tag = tag;
    }

    public void d(String msg) {
        // String.valueOf turns a null msg into the text "null", so Log always receives a non-null
        // message.
        Log.d(tag, String.valueOf(msg));
    }

    public void i(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void w(String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public void e(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * These only forward, so each logs at the same level and under the same tag as its short form.
     */
    public void debug(String msg) {
        d(msg);
    }

    public void info(String msg) {
        i(msg);
    }

    public void warn(String msg) {
        w(msg);
    }

    public void error(String msg) {
        e(msg);
    }
}

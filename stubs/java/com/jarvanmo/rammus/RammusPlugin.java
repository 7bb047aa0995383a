/* Stand-in for the rammus push plugin (not served): push-service start-up does nothing here. */
package com.jarvanmo.rammus;

import android.app.Application;

public class RammusPlugin {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public void initPushService(Application application) {
        }
    }
}

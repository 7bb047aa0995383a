/*
 * QbSdk pre-init callback whose two methods are empty, so core completion and the loaded flag are
 * ignored.
 */
package com.lanlatro.aipeilian;

import com.tencent.smtt.sdk.QbSdk;

public final class X5PreInitListener implements QbSdk.PreInitCallback {

   X5PreInitListener() {
   }

   @Override
   public void onCoreInitFinished() {
   }

   @Override
   public void onViewInitFinished(boolean loaded) {
   }
}

/* Stand-in for the Flutter embedding (not served): the Application a Flutter host extends. */
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}

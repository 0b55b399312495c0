// Stand-in for the audio_service plugin (not served by the registries reached here): it keeps the
// one FlutterEngine that the app and the Dart side share.
package com.ryanheise.audioservice;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;

public class AudioServicePlugin {
    private static FlutterEngine flutterEngine;

    public static synchronized FlutterEngine getFlutterEngine(Context context) {
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine();
        }
        return flutterEngine;
    }
}

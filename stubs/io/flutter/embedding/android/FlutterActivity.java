// Stand-in for the Flutter embedding's FlutterActivity (not served by the registries reached here):
// an Activity that takes its engine from provideFlutterEngine and hands it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(provideFlutterEngine(this));
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return new FlutterEngine();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public Context getContext() {
        return this;
    }
}

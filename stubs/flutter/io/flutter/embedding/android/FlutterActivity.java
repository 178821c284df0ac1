/* Stand-in for the Flutter engine's embedding API (no registry here serves it): only the members this app calls. */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;

/** Makes its engine when created, lets the app configure it and shows a container for platform views. */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        container = new FrameLayout(this);
        setContentView(container);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Where the host places platform views. */
    public FrameLayout getContainer() {
        return container;
    }
}

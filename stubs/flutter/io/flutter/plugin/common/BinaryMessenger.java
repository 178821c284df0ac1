/* Stand-in for the Flutter engine's embedding API (no registry here serves it): only the members this app calls. */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Routes each channel's calls to the handler set on it. */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** What the Dart side does: sends a call on a channel; an unheard channel is not implemented. */
    public void invoke(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented(); else handler.onMethodCall(call, result);
    }
}

package com.cyraro.cyraro

import android.Manifest
import android.graphics.BitmapFactory
import android.os.HandlerThread
import android.os.Looper
import android.view.TextureView
import camerastandin.CameraStandIn
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The width and height a saved JPEG decodes to. */
fun sizeOf(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    .also { BitmapFactory.decodeFile(path, it) }.let { it.outWidth to it.outHeight }

/** A reply as Dart receives it: a value, an error code and message, or not implemented. */
data class Reply(val value: Any? = null, val code: String? = null, val message: String? = null, val notImplemented: Boolean = false) {
    override fun toString() = when {
        notImplemented -> "not implemented"
        code != null -> "error $code: $message"
        else -> "success $value"
    }
}

/**
 * Plays what the Dart side and Flutter's renderer do: launches MainActivity as Android does, sends
 * calls on "native_camera", and creates the "native_camera_preview" view through the registered
 * factory, handing its TextureView a surface.
 */
class DartSide(grantCamera: Boolean = true) {
    val activity: MainActivity
    var view: PlatformView? = null

    init {
        val application = RuntimeEnvironment.getApplication()
        CameraStandIn.install(application)
        if (grantCamera) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(application).denyPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Sends a call and waits (in camera time, at most [limitMs]) for its reply; null if none came. */
    fun call(method: String, arguments: Map<String, Any?>? = null, limitMs: Long = 3000): Reply? {
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(value: Any?) { reply = Reply(value) }
            override fun error(code: String, message: String?, details: Any?) { reply = Reply(code = code, message = message) }
            override fun notImplemented() { reply = Reply(notImplemented = true) }
        }
        activity.flutterEngine.dartExecutor.binaryMessenger.invoke("native_camera", MethodCall(method, arguments), result)
        var waited = 0L
        while (reply == null && waited < limitMs) {
            run(10)
            waited += 10
        }
        // Dart's next call comes after a round trip: by then the camera thread has finished the
        // step that replied, and a thread told to quit has ended. Robolectric refuses to idle a
        // looper told to quit and stops listing it, so the activity's camera thread is looked at too.
        settle()
        val cameraThread = ReflectionHelpers.getField<HandlerThread?>(activity, "backgroundThread")?.looper
        for (looper in ShadowLooper.getAllLoopers() + listOfNotNull(cameraThread)) {
            if (looper == Looper.getMainLooper()) continue
            try {
                shadowOf(looper).idle()
            } catch (e: IllegalStateException) {
                looper.thread.join(1000)
            }
        }
        return reply
    }

    fun createView(params: Map<String, Any?>?): TextureView {
        val factory = activity.flutterEngine.platformViewsController.registry.getFactory("native_camera_preview")
        val platformView = factory.create(activity, 0, params)
        view = platformView
        val texture = platformView.view as TextureView
        activity.container.addView(texture)
        val surface = CameraStandIn.surfaceTexture()
        texture.setSurfaceTexture(surface)
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 1080, 1440)
        run(100)
        return texture
    }

    fun disposeView() {
        view?.let { activity.container.removeView(it.view); it.dispose() }
        view = null
        run(0)
    }

    /** Lets the camera and app threads work through [ms] of time, in steps of at most 10 ms. */
    fun run(ms: Long) {
        var left = ms
        do {
            settle()
            val step = minOf(left, 10)
            if (step > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
        settle()
    }

    private fun settle() = repeat(3) {
        for (looper in ShadowLooper.getAllLoopers()) {
            // A camera thread may shut down while it is idled: it quits itself (closeCamera on it),
            // or it is one of an earlier test that Robolectric has stopped but not yet let end.
            try {
                if (looper.thread.isAlive) shadowOf(looper).idle()
            } catch (e: IllegalStateException) {
                if (looper == Looper.getMainLooper()) throw e
            }
        }
    }
}

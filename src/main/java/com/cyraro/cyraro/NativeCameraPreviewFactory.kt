/*
 * Creates the camera preview platform views for Flutter and keeps the newest one in activeView.
 * Each view gets a callback that clears activeView only when that view hands back itself, so a
 * callback from an older view cannot clear a newer one.
 */
package com.cyraro.cyraro

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraManager
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeCameraPreviewFactory(
    private val activity: Activity,
    private val cameraManager: CameraManager
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    var activeView: NativeCameraPreviewView? = null
        private set

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a Map become null here instead of throwing.
        val creationParams = args as? Map<*, *>
        return NativeCameraPreviewView(
            activity,
            cameraManager,
            creationParams
        ) { disposingView ->
            if (activeView === disposingView) {
                activeView = null
            }
        }.also {
            activeView = it
        }
    }
}

/*
 * Watches the results of autofocus requests and, once focus settles, calls the view's finishFocus
 * with the capture settings this callback was built with. A locked state always finishes, whether
 * or not focus was reached. A passive-focused state finishes only when the camera lacks the AUTO
 * focus mode. Every other state leaves it waiting for the next result. The callback keeps no guard
 * of its own, so every qualifying result makes the call, and focusFinished is simply passed
 * through.
 */
package com.cyraro.cyraro

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import java.util.concurrent.atomic.AtomicBoolean

internal class FastAutoFocusCallback(
    private val canUseAuto: Boolean,
    private val focusFinished: AtomicBoolean,
    private val view: NativeCameraPreviewView,
    private val session: CameraCaptureSession,
    private val camera: CameraDevice,
    private val characteristics: CameraCharacteristics,
    private val quality: Int,
    private val zoom: Float,
    private val flashMode: String,
    private val exposure: Float,
    private val jpegOrientation: Int
) : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        // CaptureResult.get can return null; a null state matches none of the checks below, so the
        // callback keeps waiting.
        val afState = result.get(CaptureResult.CONTROL_AF_STATE)
        if (
            afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
        ) {
            view.finishFocus(
                focusFinished = focusFinished,
                session = this.session,
                camera = camera,
                characteristics = characteristics,
                quality = quality,
                zoom = zoom,
                flashMode = flashMode,
                exposure = exposure,
                jpegOrientation = jpegOrientation
            )
            return
        }

        // Without the AUTO mode there is no locked state to wait for, so a passive focused
        // result is taken as final.
        if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED && !canUseAuto) {
            view.finishFocus(
                focusFinished = focusFinished,
                session = this.session,
                camera = camera,
                characteristics = characteristics,
                quality = quality,
                zoom = zoom,
                flashMode = flashMode,
                exposure = exposure,
                jpegOrientation = jpegOrientation
            )
        }
    }
}

/*
 * Watches the results of autofocus requests and, once focus settles, calls the view's
 * startFastAutoFocusFinishFocus with the capture settings this callback was built with. A locked
 * state always finishes, whether or not focus was reached. A passive-focused state finishes only
 * when the camera lacks autofocus support. Every other state leaves it waiting for the next
 * result. The callback keeps no guard of its own, so every qualifying result makes the call, and
 * focusFinished is simply passed through.
 */
package com.cyraro.cyraro

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import kotlin.jvm.internal.Ref

internal class FastAutoFocusCallback(
    private val supportsAutoFocus: Boolean,
    private val focusFinished: Ref.BooleanRef,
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
            view.startFastAutoFocusFinishFocus(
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

        // Without autofocus support there is no locked state to wait for, so a passive focused
        // result is taken as final.
        if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED && !supportsAutoFocus) {
            view.startFastAutoFocusFinishFocus(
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

/*
 * Handles the result of configuring a still-capture session. On success it builds one still JPEG
 * request aimed at the reader surface, adds the view's quality, sensor-mode, zoom, flash, exposure
 * and manual settings, plays the shutter sound and submits a single capture on the view's
 * background handler. On failure it retries at the regular JPEG size when an extended resolution
 * was being tried. Otherwise it reports an error to the pending capture and asks the view for a
 * new preview session.
 */
package com.cyraro.cyraro

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaActionSound
import android.os.Build
import android.util.Log
import android.view.Surface

internal class CapturePhotoSessionCallback(
    private val view: NativeCameraPreviewView,
    private val camera: CameraDevice,
    private val readerSurface: Surface,
    private val jpegOrientation: Int,
    private val quality: Int,
    private val characteristics: CameraCharacteristics,
    private val zoom: Float,
    private val flashMode: String,
    private val exposure: Float
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(stillSession: CameraCaptureSession) {
        // The view is pointed at this still session before any request is sent.
        view.captureSession = stillSession
        val captureRequest = camera.createCaptureRequest(
            CameraDevice.TEMPLATE_STILL_CAPTURE
        )
        captureRequest.addTarget(readerSurface)
        captureRequest.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)
        captureRequest.set(
            CaptureRequest.JPEG_QUALITY,
            quality.coerceIn(1, 100).toByte()
        )
        captureRequest.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
        captureRequest.set(
            CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE
        )
        view.applyHighQualityCaptureOptions(captureRequest, characteristics)
        // Maximum-resolution pixel mode is set only on API 31 and above, and only when the view
        // marked the chosen JPEG size as needing maximum sensor mode.
        if (view.jpegUsesMaximumSensorMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            captureRequest.set(
                CaptureRequest.SENSOR_PIXEL_MODE,
                CameraMetadata.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION
            )
        }
        view.applyZoom(captureRequest, characteristics, zoom)
        view.applyFlashMode(
            captureRequest,
            characteristics,
            flashMode,
            continuousRepeat = false
        )
        view.applyExposure(captureRequest, characteristics, exposure)
        view.applyManualControls(captureRequest, characteristics)
        // The shutter sound plays when the capture is submitted, not when the image arrives.
        view.mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)
        // The image goes only to readerSurface; the capture callback answers a still that fails
        // without one.
        stillSession.capture(
            captureRequest.build(),
            view.stillCaptureCallback(true),
            view.backgroundHandler
        )
    }

    override fun onConfigureFailed(stillSession: CameraCaptureSession) {
        // The view's characteristics must be non-null for the fallback, yet the retry passes this
        // callback's own characteristics.
        val characteristics = view.characteristics
        if (characteristics != null && view.jpegUsesExtendedResolution) {
            Log.w(
                "CYRARO_NATIVE_PREVIEW",
                "Extended still session failed; falling back to regular JPEG size"
            )
            view.jpegSize = view.selectRegularJpegSize(characteristics)
            view.jpegUsesMaximumSensorMode = false
            // Clearing jpegUsesExtendedResolution before the retry means a second configure
            // failure skips this branch and reports an error.
            view.jpegUsesExtendedResolution = false
            view.isCapturingPhoto = false
            view.capturePhoto(
                stillSession,
                camera,
                this.characteristics,
                quality,
                zoom,
                flashMode,
                exposure,
                jpegOrientation
            )
            return
        }
        view.isCapturingPhoto = false
        // With no pending capture or no result, the error is silently dropped; the pending capture
        // is cleared either way.
        view.pendingCapture?.result?.error(
            "SESSION",
            "Configure still capture failed",
            null
        )
        view.pendingCapture = null
        // After the failed still attempt, the view builds a preview session again.
        view.createPreviewSession()
    }
}

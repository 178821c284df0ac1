/*
 * Finishes starting a video recording once the session holding the preview and recorder surfaces
 * is configured. It first checks that the view still holds this recorder and closes stale
 * sessions. It then repeats a record request carrying the view's current zoom, exposure, flash and
 * manual settings, starts the MediaRecorder, marks the view as recording and answers the Flutter
 * call with the output path. A thrown error or a configuration failure releases the recorder with
 * its output deleted, clears the recording state, returns an error and asks the view for a new
 * preview session.
 */
package com.cyraro.cyraro

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.util.Log
import android.util.Size
import android.view.Surface
import io.flutter.plugin.common.MethodChannel

internal class StartRecordingSessionCallback(
    private val view: NativeCameraPreviewView,
    private val recorder: MediaRecorder,
    private val camera: CameraDevice,
    private val previewTarget: Surface,
    private val recorderTarget: Surface,
    private val chars: CameraCharacteristics,
    private val path: String,
    private val videoSize: Size,
    private val withAudio: Boolean,
    private val result: MethodChannel.Result
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        // When the view's recorder is no longer this one, the session is closed and result is
        // never answered here.
        if (view.mediaRecorder !== recorder) {
            try { session.close() } catch (_: Exception) {}
            return
        }
        view.captureSession = session
        try {
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                addTarget(previewTarget)
                addTarget(recorderTarget)
                set(
                    CaptureRequest.CONTROL_AF_MODE,
                    view.chooseAfMode(chars, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                )
                set(
                    CaptureRequest.CONTROL_CAPTURE_INTENT,
                    CameraMetadata.CONTROL_CAPTURE_INTENT_VIDEO_RECORD
                )
            }
            view.applyZoom(request, chars, view.currentZoom)
            view.applyExposure(request, chars, view.currentExposure)
            // continuousRepeat is true because this request runs as a repeating request.
            view.applyFlashMode(request, chars, view.currentFlashMode, continuousRepeat = true)
            view.applyManualControls(request, chars)
            // The request starts repeating, then the recorder starts, and only then is
            // isRecordingVideo set and success returned; a throw at any step lands in the catch.
            session.setRepeatingRequest(request.build(), null, view.backgroundHandler)
            recorder.start()
            view.isRecordingVideo = true
            Log.d("CYRARO_NATIVE_PREVIEW",
                "Video recording started: $path size=${videoSize.width}x${videoSize.height} audio=$withAudio")
            result.success(path)
        } catch (error: Exception) {
            Log.e("CYRARO_NATIVE_PREVIEW", "Could not start video recording", error)
            // deleteOutput is true because the caller never receives this path as a recording.
            view.releaseRecorder(deleteOutput = true)
            view.isRecordingVideo = false
            view.recordingPath = null
            view.recordingVideoSize = null
            // Errors from closing are swallowed so the caller still gets an error and the view
            // still rebuilds its preview session.
            try { session.close() } catch (_: Exception) {}
            view.captureSession = null
            result.error(
                "START_RECORDING",
                error.message ?: "Failed to start recording",
                null
            )
            view.createPreviewSession()
        }
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        Log.e("CYRARO_NATIVE_PREVIEW",
            "Video capture session configuration failed for ${videoSize.width}x${videoSize.height}")
        try { session.close() } catch (_: Exception) {}
        view.releaseRecorder(deleteOutput = true)
        view.isRecordingVideo = false
        view.recordingPath = null
        view.recordingVideoSize = null
        view.captureSession = null
        // A configuration failure returns code SESSION, while a failure thrown after configuration
        // uses START_RECORDING.
        result.error(
            "SESSION",
            "Camera does not support preview + ${videoSize.width}x${videoSize.height} video simultaneously",
            null
        )
        view.createPreviewSession()
    }
}

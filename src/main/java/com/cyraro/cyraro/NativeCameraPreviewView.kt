/*
 * Shows a live Camera2 preview from the back camera inside a Flutter platform view. It takes JPEG
 * photos and records MP4 videos when asked through method-channel calls. Control starts when the
 * texture becomes available: openCameraIfReady picks a camera and the photo and preview sizes,
 * opens the device, and creates a preview session. When that session is configured, any queued
 * photo request runs. A photo moves from takePicture through consumePendingCapture,
 * startFastAutoFocus, capturePhoto and capturePhotoOnActiveSession, and the ImageReader listener
 * writes the file and answers the result. All camera, capture, image and timeout callbacks run on
 * one background HandlerThread and share the mutable fields below. Recording swaps the preview
 * session for one that also feeds a MediaRecorder, and stopRecording rebuilds the preview session
 * afterwards.
 */
package com.cyraro.cyraro

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.RggbChannelVector
import android.media.ImageReader
import android.media.MediaActionSound
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.core.app.ActivityCompat
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Owns one camera device, one capture session and their surfaces for a single embedded view. The
 * activity is used for the permission check and for reading the display rotation. onDispose is
 * called first in dispose, so the owner can drop its reference before the camera is torn down.
 */
class NativeCameraPreviewView(
    private val activity: Activity,
    private val cameraManager: CameraManager,
    creationParams: Map<*, *>?,
    private val onDispose: (NativeCameraPreviewView) -> Unit,
) : PlatformView {
    /**
     * Holds one photo request until a configured session can serve it. takePicture and
     * startRecording refuse to start while this is non-null, so at most one exists. It is cleared,
     * and its result answered once, when the image is saved or a step fails. consumePendingCapture
     * reads only quality, zoom, flashMode, exposure and result. The ISO, shutter, aperture and
     * white-balance values reach the requests through the current* fields, which takePicture sets
     * at the same time.
     */
    internal data class PendingCapture(
        val quality: Int,
        val zoom: Float,
        val flashMode: String,
        val exposure: Float,
        val iso: Int?,
        val shutterNs: Long?,
        val aperture: Float?,
        val whiteBalance: String,
        val result: MethodChannel.Result,
    )

    /**
     * The surface texture's lifecycle drives the camera: it opens when the texture is available
     * and closes when the texture is destroyed.
     */
    private val textureView = TextureView(activity)

    private var cameraId: String? = null
    /**
     * Set in openCameraIfReady and never cleared by closeCamera, so getExposureRange,
     * getSupportedApertures and videoInfo still answer after the camera closes.
     */
    internal var characteristics: CameraCharacteristics? = null
    private var cameraDevice: CameraDevice? = null
    /**
     * Replaced by every session-building path and set to null while a new session is being
     * configured, so isCameraReady reports false during that gap.
     */
    internal var captureSession: CameraCaptureSession? = null
    /**
     * Wraps the preview texture. It is released and recreated each time a session is built,
     * because the texture's buffer size is set just before the wrap.
     */
    private var previewSurface: Surface? = null
    /**
     * Reused across sessions while imageReaderSize matches the requested JPEG size, and closed in
     * extended-resolution mode, where each photo builds its own session.
     */
    private var imageReader: ImageReader? = null
    private var imageReaderSize: Size? = null
    /**
     * Non-null only from the moment startRecording hands the recorder to a session until
     * releaseRecorder runs.
     */
    private var recordingSurface: Surface? = null
    internal var mediaRecorder: MediaRecorder? = null

    /**
     * Every openCamera, session, capture, image-available and focus-timeout callback is posted
     * here, so they run one at a time on this thread.
     */
    private var backgroundThread: HandlerThread? = null
    internal var backgroundHandler: Handler? = null

    /**
     * One shutter sound for the view's life, released in dispose.
     */
    internal val mediaActionSound = MediaActionSound()

    private var previewSize: Size? = null
    /**
     * Chosen once per camera open. When jpegUsesExtendedResolution is true the size does not come
     * from the regular stream map, so a photo needs a session that contains only the reader.
     * jpegUsesMaximumSensorMode additionally asks for the maximum-resolution sensor pixel mode.
     */
    internal var jpegSize: Size? = null
    internal var jpegUsesMaximumSensorMode = false
    internal var jpegUsesExtendedResolution = false

    /**
     * isOpeningCamera stops a second openCamera while one is in flight. isCapturingPhoto stays
     * true from capturePhoto until the saved image or a failure clears it.
     */
    internal var pendingCapture: PendingCapture? = null
    private var isOpeningCamera = false
    internal var isCapturingPhoto = false
    internal var isRecordingVideo = false
    internal var recordingPath: String? = null
    internal var recordingVideoSize: Size? = null

    /**
     * Every request builder reads these values. Null ISO, shutter or aperture, and the white
     * balance "auto", leave that control automatic.
     */
    internal var currentZoom = 1f
    internal var currentExposure = 0f
    internal var currentFlashMode = "off"
    private var currentIso: Int? = null
    private var currentShutterNs: Long? = null
    private var currentAperture: Float? = null
    private var currentWhiteBalance = "auto"
    /**
     * Refreshed from preview results while neither ISO nor shutter is manual. When only one of the
     * two is set manually, applyManualControls uses these to fill in the other. The constants
     * apply until the first preview result arrives.
     */
    private var lastAutoIso = AUTO_FALLBACK_ISO
    private var lastAutoShutterNs = AUTO_FALLBACK_SHUTTER_NS

    /**
     * Missing or wrongly typed creation parameters fall back to zoom 1, exposure 0, flash "off"
     * and white balance "auto". ISO, shutter and aperture stay null, which means automatic.
     */
    init {
        currentZoom = (creationParams?.get("zoom") as? Number)?.toFloat()
            ?: 1f
        currentExposure = (creationParams?.get("exposure") as? Number)?.toFloat()
            ?: 0f
        currentFlashMode = creationParams?.get("flashMode") as? String
            ?: "off"
        currentIso = (creationParams?.get("iso") as? Number)?.toInt()
        currentShutterNs = (creationParams?.get("shutterNs") as? Number)?.toLong()
        currentAperture = (creationParams?.get("aperture") as? Number)?.toFloat()
        currentWhiteBalance = creationParams?.get("whiteBalance") as? String
            ?: "auto"

        // Must run before the camera can open, because openCamera and every session callback are
        // posted to backgroundHandler.
        startBackgroundThread()

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int,
            ) {
                openCameraIfReady()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int,
            ) {
                configureTransform(width, height)
            }

            // The camera is closed before the texture goes away. Returning true lets the
            // TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                closeCamera()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }

        // If the texture already exists, onSurfaceTextureAvailable will not fire for it, so the
        // camera is opened directly.
        if (textureView.isAvailable) {
            openCameraIfReady()
        }
    }

    override fun getView(): TextureView = textureView

    /**
     * Order matters: notify the owner, release the camera and recorder, then quit the handler
     * thread. The camera teardown does not depend on queued messages still running.
     */
    override fun dispose() {
        onDispose(this)
        closeCamera()
        // No session will serve a queued or unfinished photo any more, so its caller is answered.
        pendingCapture?.result?.error("NOT_READY", "Native camera preview is not available", null)
        pendingCapture = null
        mediaActionSound.release()
        stopBackgroundThread()
    }
    /**
     * Requires both an open device and a configured session, so it reads false while the session
     * is rebuilt for recording, for an extended-resolution photo, or after stopRecording.
     */
    fun isCameraReady(): Boolean {
        return cameraDevice != null && captureSession != null
    }

    fun isRecording(): Boolean = isRecordingVideo

    /**
     * Zoom, exposure and flash are always replaced. The four manual values change only when
     * manualControlsConfigured is true, so a zoom-only update keeps earlier manual settings. The
     * repeating request is then rebuilt, and this does nothing if no session exists yet.
     */
    fun updateSettings(zoom: Float,
        exposure: Float,
        flashMode: String,
        iso: Int? = null,
        shutterNs: Long? = null,
        aperture: Float? = null,
        whiteBalance: String = "auto",
        manualControlsConfigured: Boolean = false,) {
        currentZoom = zoom
        currentExposure = exposure
        currentFlashMode = flashMode
        if (manualControlsConfigured) {
            currentIso = iso
            currentShutterNs = shutterNs
            currentAperture = aperture
            currentWhiteBalance = whiteBalance
        }
        updateRepeatingPreview()
    }

    /**
     * Closes and reopens the whole camera. A failure while closing is only logged, so the reopen
     * is still attempted.
     */
    fun restartPreview() {
        if (!textureView.isAvailable) return
        try {
            closeCamera()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to close camera before restart", e)
        }
        openCameraIfReady()
    }

    /**
     * Rejects the call while recording or while a photo is queued or in flight. It then prepares a
     * MediaRecorder, closes the current session and builds a new one with the preview and recorder
     * surfaces. The result is answered only from the session callback or the catch blocks, and
     * every failure path rebuilds the plain preview session.
     */
    fun startRecording(withAudio: Boolean, result: MethodChannel.Result) {
        if (isRecordingVideo) {
            result.error("BUSY", "Video is already recording", null)
            return
        }
        if (pendingCapture != null || isCapturingPhoto) {
            result.error("BUSY", "Camera is capturing a photo", null)
            return
        }

        val camera = cameraDevice
        val cameraCharacteristics = characteristics
        val texture = textureView.surfaceTexture

        // All of these must be present, because the new session needs both the device and a live
        // texture for its preview surface.
        if (camera == null || cameraCharacteristics == null || texture == null || !textureView.isAvailable) {
            result.error("NOT_READY", "Camera preview is not ready", null)
            return
        }

        val videoSize = selectBestVideoSize(cameraCharacteristics)
        if (videoSize == null) {
            result.error("NO_VIDEO_SIZE", "No MediaRecorder video size is supported", null)
            return
        }

        // The recorder is created here but prepared inside the try, so every failure from this
        // point on releases it and deletes the output file.
        val outputPath = createVideoFilePath()
        val recorder = MediaRecorder()

        try {
            configureMediaRecorder(recorder, videoSize, outputPath, withAudio)
            // prepare must come before recorder.surface is read below, because a surface-source
            // recorder has no input surface until it is prepared.
            recorder.prepare()

            // Errors while stopping the old session are ignored. It is being discarded, and the
            // new session replaces it either way.
            try {
                captureSession?.stopRepeating()
                captureSession?.abortCaptures()
            } catch (_: Exception) {}
            try {
                captureSession?.close()
            } catch (_: Exception) {}

            // Nulling the field makes isCameraReady false, so a photo requested in this gap waits
            // in pendingCapture instead of using the closing session.
            captureSession = null

            // The preview keeps its own size. The video size is used only if no preview size was
            // ever chosen.
            val preferredPreviewSize = previewSize ?: videoSize
            texture.setDefaultBufferSize(preferredPreviewSize.width, preferredPreviewSize.height)
            configureTransform(textureView.width, textureView.height)

            previewSurface?.release()
            previewSurface = Surface(texture)
            recordingSurface = recorder.surface
            mediaRecorder = recorder
            recordingPath = outputPath
            recordingVideoSize = videoSize

            // If either surface is missing, checkNotNull throws IllegalStateException, and the
            // outer catch cleans up the file and the recorder.
            val surfaces = listOf(
                checkNotNull(previewSurface) { "Preview surface unavailable" },
                checkNotNull(recordingSurface) { "Recorder surface unavailable" },
            )

            camera.createCaptureSession(
                surfaces,
                StartRecordingSessionCallback(
                    this,
                    recorder,
                    camera,
                    surfaces[0],
                    surfaces[1],
                    cameraCharacteristics,
                    outputPath,
                    videoSize,
                    withAudio,
                    result,
                ),
                backgroundHandler,
            )
        } catch (e: Exception) {
            // A failure here may come before recordingPath was set, so the file is deleted from
            // outputPath directly instead of through releaseRecorder.
            Log.e(TAG, "startRecording exception", e)
            try {
                recorder.reset()
            } catch (_: Exception) {}
            try {
                recorder.release()
            } catch (_: Exception) {}
            File(outputPath).delete()
            mediaRecorder = null
            recordingSurface = null
            recordingPath = null
            recordingVideoSize = null
            result.error("START_RECORDING", e.message ?: "Failed to start recording", null)
            createPreviewSession()
        }
    }

    /**
     * Stops the repeating request first, so no more frames reach the encoder, then stops the
     * recorder. It reports the path only if stop succeeded and the file exists, otherwise it
     * deletes the file. Either way the preview and photo session is rebuilt at the end.
     */
    fun stopRecording(result: MethodChannel.Result) {
        if (!isRecordingVideo || mediaRecorder == null) {
            result.error("NOT_RECORDING", "Video is not recording", null)
            return
        }

        // Captured before the fields are cleared, because the path is needed after releaseRecorder
        // runs.
        val path = recordingPath
        var stopException: Exception? = null

        try {
            captureSession?.stopRepeating()
        } catch (_: Exception) {
        }

        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded. That
            // case is treated as a failed recording.
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            stopException = e
            Log.e(TAG, "MediaRecorder.stop failed", e)
        }

        // Deletes the output only when stop failed. It still reads recordingPath here, because the
        // field is cleared on the following lines.
        releaseRecorder(stopException != null)
        isRecordingVideo = false
        recordingPath = null
        recordingVideoSize = null

        try {
            captureSession?.close()
        } catch (_: Exception) {}

        captureSession = null

        // Example: a stop that succeeds but leaves no file at path still takes the error branch,
        // with the message "Video file was not created".
        if (stopException == null && path != null && File(path).exists()) {
            Log.d(TAG, "Video recording stopped: $path size=${File(path).length()}")
            result.success(path)
        } else {
            if (path != null) {
                File(path).delete()
            }
            val message = stopException?.message ?: "Video file was not created"
            result.error("STOP_RECORDING", message, null)
        }

        // Restores the preview surface together with the ImageReader, so photos work again without
        // reopening the camera.
        createPreviewSession()
    }

    /**
     * While recording, reports the size in use. Otherwise it reports the size selectBestVideoSize
     * would choose now. It returns an empty map before the camera has been opened once.
     */
    val videoInfo: Map<String, Any?>
        get() {
            val size = recordingVideoSize ?: selectBestVideoSize(characteristics ?: return emptyMap())
            return mapOf(
                "width" to size?.width,
                "height" to size?.height,
                "isRecording" to isRecordingVideo,
                "path" to recordingPath,
            )
        }

    /**
     * Unlike updateSettings, the manual values are overwritten unconditionally, and null means
     * automatic, so the preview and the capture both use exactly these settings. If the camera or
     * session is not ready, the request stays queued. createPreviewSession's onConfigured then
     * consumes it, or an open failure answers it with an error.
     */
    fun takePicture(
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        iso: Int? = null,
        shutterNs: Long? = null,
        aperture: Float? = null,
        whiteBalance: String = "auto",
        result: MethodChannel.Result,
    ) {
        if (pendingCapture != null || isCapturingPhoto) {
            result.error("BUSY", "Camera is already capturing", null)
            return
        }
        // The recording session holds no JPEG reader, so no photo can be taken on it.
        if (isRecordingVideo) {
            result.error("BUSY", "Video is recording", null)
            return
        }

        currentZoom = zoom
        currentExposure = exposure
        currentFlashMode = flashMode
        currentIso = iso
        currentShutterNs = shutterNs
        currentAperture = aperture
        currentWhiteBalance = whiteBalance
        pendingCapture = PendingCapture(
            quality,
            zoom,
            flashMode,
            exposure,
            iso,
            shutterNs,
            aperture,
            whiteBalance,
            result,
        )

        // openCameraIfReady returns at once if the device is already open or opening. The queued
        // capture then waits for the session being built.
        if (!isCameraReady()) {
            openCameraIfReady()
            return
        }

        consumePendingCapture()
    }

    /**
     * Returns null before any camera has been opened or when the exposure time range is unknown.
     * Times are in nanoseconds. EV limits are compensation-step indices multiplied by the step: a
     * range of -12..12 with a step of 1/6 gives minEV -2.0 and maxEV 2.0. A zero-denominator step
     * counts as 0, so both EV limits become 0.
     */
    fun getExposureRange(): Map<String, Any>? {
        val cameraCharacteristics = characteristics ?: return null
        val timeRange = cameraCharacteristics.get(
            CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
        ) ?: return null
        val isoRange =
            cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val evRange =
            cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        val evStep =
            cameraCharacteristics
                .get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
                ?.let { if (it.denominator == 0) 0.0 else it.numerator.toDouble() / it.denominator }

        // Camera2 فقط برای REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
        // manual exposure خام (iso + shutter) را رسماً تضمین می‌کند.
        val manualExposureSupported =
            cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                ?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) ?: false

        return mutableMapOf<String, Any>(
            "minNs" to timeRange.lower,
            "maxNs" to timeRange.upper,
            "manualExposureSupported" to manualExposureSupported,
        ).apply {
            isoRange?.let {
                put("minISO", it.lower)
                put("maxISO", it.upper)
            }
            if (evRange != null && evStep != null) {
                put("minEV", evRange.lower * evStep)
                put("maxEV", evRange.upper * evStep)
            }
        }
    }

    /**
     * Empty until characteristics are loaded or when the lens reports no apertures.
     */
    fun getSupportedApertures(): List<Float> =
        characteristics?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList()
            ?: emptyList()

    /**
     * Example: a 1440x1080 preview buffer gives 1080 / 1440 = 0.75.
     */
    fun getPreviewAspectRatio(): Double? {
        val ps = previewSize ?: return null
        if (ps.width <= 0 || ps.height <= 0) return null
        // width/height از sensor می‌آید؛ دوربین عمودی است، پس aspect ratio
        // قابل نمایش را با عرض/ارتفاع جابه‌جا می‌کنیم.
        return ps.height.toDouble() / ps.width.toDouble()
    }

    /**
     * Guards against a double open and a missing texture, then resolves the camera. The id and
     * permission failures answer any queued photo. Sizes are chosen before openCamera because
     * createPreviewSession reads previewSize and jpegSize. The permission lint is suppressed
     * because the check is done just above.
     */
    @SuppressLint("MissingPermission")
    private fun openCameraIfReady() {
        if (cameraDevice != null || isOpeningCamera) return
        if (!textureView.isAvailable) return

        // findBackCameraId falls back to the first camera of any facing, so null means the device
        // lists no cameras at all.
        val id = findBackCameraId()
        if (id == null) {
            pendingCapture?.result?.error("NO_CAMERA", "Back camera not found", null)
            pendingCapture = null
            return
        }

        if (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingCapture?.result?.error("PERMISSION", "Camera permission denied", null)
            pendingCapture = null
            return
        }

        cameraId = id
        characteristics = cameraManager.getCameraCharacteristics(id)

        val cameraCharacteristics = characteristics!!
        // The same size choice that findBackCameraId used to rank cameras, so the camera and its
        // photo size stay consistent.
        val selectedJpeg = selectBestJpegSize(cameraCharacteristics)
        jpegSize = selectedJpeg.size
        previewSize = selectPreviewSize(cameraCharacteristics, selectedJpeg.size)
        jpegUsesMaximumSensorMode = selectedJpeg.usesMaximumSensorMode
        jpegUsesExtendedResolution = selectedJpeg.usesExtendedResolution
        // Set before openCamera so re-entrant calls return early. Every state callback below
        // clears it again.
        isOpeningCamera = true

        cameraManager.openCamera(
            id,
            object : CameraDevice.StateCallback() {
                // The preview session is created here, and its onConfigured then runs any queued
                // photo.
                override fun onOpened(camera: CameraDevice) {
                    isOpeningCamera = false
                    cameraDevice = camera
                    createPreviewSession()
                }

                // The device is closed and forgotten, but captureSession is not nulled here. A
                // later open replaces it.
                override fun onDisconnected(camera: CameraDevice) {
                    isOpeningCamera = false
                    camera.close()
                    cameraDevice = null
                    pendingCapture?.result?.error("DISCONNECTED", "Camera disconnected", null)
                    pendingCapture = null
                    isCapturingPhoto = false
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    isOpeningCamera = false
                    camera.close()
                    cameraDevice = null
                    pendingCapture?.result?.error("ERROR", "Camera error: $error", null)
                    pendingCapture = null
                    isCapturingPhoto = false
                }
            },
            backgroundHandler,
        )
    }

    /**
     * Needs a device, a texture and a preview size, and silently returns without any of them. The
     * texture buffer is sized to previewSize before being wrapped. In regular mode the JPEG reader
     * joins the session, so a photo needs no reconfiguration. In extended mode the reader is
     * closed, because capturePhoto builds a separate reader-only session.
     */
    internal fun createPreviewSession() {
        val camera = cameraDevice ?: return
        val texture = textureView.surfaceTexture ?: return
        val size = previewSize ?: return

        texture.setDefaultBufferSize(size.width, size.height)
        configureTransform(textureView.width, textureView.height)
        previewSurface?.release()
        previewSurface = Surface(texture)

        if (jpegUsesExtendedResolution) {
            imageReader?.close()
            imageReader = null
            imageReaderSize = null
        }

        val surfaces = listOfNotNull(previewSurface)
            .toMutableList()

        if (!jpegUsesExtendedResolution) {
            // A null jpegSize is recomputed from characteristics. If characteristics are missing
            // too, the whole method returns without building a session.
            val readerSize = jpegSize ?: selectJpegSize(characteristics ?: return)
            prepareImageReader(readerSize, false)?.let { surfaces += it }
        }

        if (surfaces.isEmpty()) return

        camera.createCaptureSession(
            surfaces,
            object : CameraCaptureSession.StateCallback() {
                // The order matters: the repeating preview starts first, then a photo queued
                // during setup runs on this session.
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    updateRepeatingPreview()
                    consumePendingCapture()
                }

                // Only the queued photo is failed. captureSession stays null, so later takePicture
                // calls queue until the camera is reopened.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    pendingCapture?.result?.error("SESSION", "Configure preview failed", null)
                    pendingCapture = null
                }
            },
            backgroundHandler,
        )
    }

    /**
     * Returns without clearing pendingCapture if any piece is missing, so the request stays queued
     * for the next configured session. The JPEG orientation is taken from the display rotation at
     * this moment.
     */
    private fun consumePendingCapture() {
        val capture = pendingCapture ?: return
        val session = captureSession ?: return
        val camera = cameraDevice ?: return
        val cameraCharacteristics = characteristics ?: return
        val previewTarget = previewSurface ?: return

        startFastAutoFocus(
            session,
            camera,
            cameraCharacteristics,
            previewTarget,
            capture.quality,
            capture.zoom,
            capture.flashMode,
            capture.exposure,
            getJpegOrientation(cameraCharacteristics),
        )
    }

    /**
     * Rebuilds the whole preview request from the current* fields, and setRepeatingRequest
     * replaces the previous one. Returns silently without a session, device, surface or
     * characteristics. Exceptions are only logged, so callers never see a failure.
     */
    private fun updateRepeatingPreview() {
        val session = captureSession ?: return
        val camera = cameraDevice ?: return
        val target = previewSurface ?: return
        val cameraCharacteristics = characteristics ?: return

        try {
            val requestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            requestBuilder.addTarget(target)
            requestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            )
            requestBuilder.set(
                CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW,
            )
            applyZoom(requestBuilder, cameraCharacteristics, currentZoom)
            applyExposure(requestBuilder, cameraCharacteristics, currentExposure)
            applyFlashMode(requestBuilder, cameraCharacteristics, currentFlashMode, true)
            applyManualControls(requestBuilder, cameraCharacteristics)

            // Each completed frame may update lastAutoIso and lastAutoShutterNs, which
            // applyManualControls uses later.
            session.setRepeatingRequest(
                requestBuilder.build(),
                object : CameraCaptureSession.CaptureCallback() {
                    override fun onCaptureCompleted(
                        session: CameraCaptureSession,
                        request: CaptureRequest,
                        result: TotalCaptureResult,
                    ) {
                        // فقط وقتی کاربر دستی نگذاشته، مقدار فعلی auto رو ذخیره کن
                        if (currentIso == null && currentShutterNs == null) {
                            result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { lastAutoIso = it }
                            result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                                ?.let { lastAutoShutterNs = it }
                        }
                    }
                },
                backgroundHandler,
            )
        } catch (e: Exception) {
            Log.e(TAG, "updateRepeatingPreview error", e)
        }
    }

    /**
     * Falls back in a fixed order: the preferred mode, continuous picture, auto, then off.
     * Example: a camera listing only AUTO and OFF, asked for CONTINUOUS_VIDEO, gets AUTO. A
     * missing mode list gives OFF.
     */
    internal fun chooseAfMode(
        characteristics: CameraCharacteristics,
        preferredMode: Int,
    ): Int {
        val modes = characteristics.get(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
        ) ?: IntArray(0)

        return when {
            modes.contains(preferredMode) -> preferredMode
            modes.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) ->
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            modes.contains(CameraMetadata.CONTROL_AF_MODE_AUTO) ->
                CameraMetadata.CONTROL_AF_MODE_AUTO
            else -> CameraMetadata.CONTROL_AF_MODE_OFF
        }
    }

    /**
     * Picks the largest MediaRecorder size within 3840x2160, or the largest overall if none fits.
     * Example: 4000x3000, 3840x2160 and 1920x1080 give 3840x2160, because 3000 exceeds the height
     * bound. Returns null when the stream map or the sizes are missing.
     */
    private fun selectBestVideoSize(characteristics: CameraCharacteristics): Size? {
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return null
        val sizes = map.getOutputSizes(MediaRecorder::class.java)?.toList().orEmpty()
        val selected = sizes
            .filter { it.width <= 3840 && it.height <= 2160 }
            .maxByOrNull { it.width.toLong() * it.height.toLong() }
            ?: sizes.maxByOrNull { it.width.toLong() * it.height.toLong() }

        if (selected != null) {
            Log.d(TAG, "Selected video size = ${selected.width}x${selected.height}")
        } else {
            Log.w(TAG, "No MediaRecorder output size is available")
        }
        return selected
    }

    /**
     * Calls follow MediaRecorder's required order: sources, then output format, then file,
     * bitrate, rate, size and encoders, all before prepare. The audio source must precede
     * setOutputFormat and the audio encoder must follow it, which is why audio is split into two
     * blocks.
     */
    private fun configureMediaRecorder(
        recorder: MediaRecorder,
        videoSize: Size,
        outputPath: String,
        withAudio: Boolean,
    ) {
        if (withAudio) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        }

        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)

        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)

        recorder.setOutputFile(outputPath)

        recorder.setVideoEncodingBitRate(calculateVideoBitrate(videoSize))

        recorder.setVideoFrameRate(selectVideoFrameRate(characteristics))

        recorder.setVideoSize(videoSize.width, videoSize.height)

        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)

        if (withAudio) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioEncodingBitRate(128_000)
            recorder.setAudioSamplingRate(48_000)
            recorder.setAudioChannels(1)
        }

        // Without characteristics no orientation hint is set. selectVideoFrameRate then also falls
        // back to 30.
        characteristics?.let { cameraCharacteristics ->
            recorder.setOrientationHint(getVideoOrientation(cameraCharacteristics))
        }
    }

    /**
     * Uses a fixed 30 frames per second, independent of the chosen frame rate. Example: 3840x2160
     * × 30 × 0.2 = 49,766,400 stays as is. 1280x720 gives 5,529,600, which is raised to 8,000,000.
     * The 60,000,000 ceiling keeps the value within Int.
     */
    private fun calculateVideoBitrate(videoSize: Size): Int {
        val bitsPerPixelPerFrame = 0.2
        val frameRate = 30
        val calculated =
            (videoSize.width.toLong() * videoSize.height.toLong() * frameRate * bitsPerPixelPerFrame)
                .toLong()
        return calculated
            .coerceAtLeast(8_000_000L)
            .coerceAtMost(60_000_000L)
            .toInt()
    }

    /**
     * Returns 30 whenever any AE range contains it. Otherwise it returns the highest upper bound
     * among ranges with a positive lower bound, capped at 60, or 30 if there are none. Example:
     * ranges [15,24] and [24,24] give 24.
     */
    private fun selectVideoFrameRate(characteristics: CameraCharacteristics?): Int {
        val ranges = characteristics
            ?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.toList()
            .orEmpty()

        if (ranges.any { it.lower <= 30 && it.upper >= 30 }) {
            return 30
        }

        val filteredRanges = ranges.filter { it.lower > 0 }
        val fallbackRange = filteredRanges.maxByOrNull { it.upper }
        return fallbackRange?.upper?.coerceAtMost(60) ?: 30
    }

    /**
     * Example: a back sensor at 90 with the display at ROTATION_0 gives 90, and at ROTATION_90
     * gives 0. A front sensor at 270 with the display at ROTATION_90 gives (270 + 90) % 360 = 0.
     */
    private fun getVideoOrientation(characteristics: CameraCharacteristics): Int {
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val displayRotation = activity.windowManager.defaultDisplay.rotation

        val deviceOrientation = when (displayRotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
        return if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
            (sensorOrientation + deviceOrientation) % 360
        } else {
            (sensorOrientation - deviceOrientation + 360) % 360
        }
    }

    /**
     * Reads recordingPath itself, so callers clear that field only after calling this. reset and
     * release errors are swallowed. When deleteOutput is false the file is kept.
     */
    internal fun releaseRecorder(deleteOutput: Boolean) {
        val path = recordingPath
        mediaRecorder?.let {
            try {
                it.reset()
            } catch (_: Exception) {}
            try {
                it.release()
            } catch (_: Exception) {}
        }
        mediaRecorder = null
        recordingSurface = null
        if (deleteOutput && path != null) {
            File(path).delete()
        }
    }

    /**
     * The folder under the public Pictures directory is created if it is missing. The millisecond
     * timestamp uses Locale.US, so the digits in the file name are always ASCII.
     */
    private fun createVideoFilePath(): String {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Cyraro",
        )
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        val file = File(directory, "VID_$timestamp.mp4")
        return file.absolutePath
    }

    /**
     * Ranks back-facing cameras by the pixel count of their best JPEG size. The comparison is
     * strictly greater, so on a tie the earlier id wins. Cameras without a facing value are
     * skipped. Each back camera's diagnostics are logged during the scan.
     */
    private fun findBackCameraId(): String? {
        var selectedId: String? = null
        var selectedSize = 0L

        for (id in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                ?: continue
            if (lensFacing != CameraCharacteristics.LENS_FACING_BACK) continue

            logCameraDiagnostics(id, characteristics)

            val jpegSize = selectBestJpegSize(characteristics).size
            val pixels = jpegSize.width.toLong() * jpegSize.height.toLong()
            Log.d(TAG, "Back camera candidate id=$id jpeg=${jpegSize.width}x${jpegSize.height}")

            if (pixels > selectedSize) {
                selectedSize = pixels
                selectedId = id
            }
        }

        if (selectedId != null) {
            Log.d(TAG, "Selected back camera id=$selectedId pixels=$selectedSize")
            return selectedId
        }

        // Reached when no back-facing camera exists, so a camera of any facing is used. The result
        // is null only for an empty id list.
        return cameraManager.cameraIdList.firstOrNull()
    }

    /**
     * Logging only. Keys that need a newer API level are reported as null or "[]" on older
     * devices.
     */
    private fun logCameraDiagnostics(id: String, characteristics: CameraCharacteristics) {
        val capabilities = characteristics
            .get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            ?.joinToString(prefix = "[", postfix = "]") { capability -> capabilityName(capability) }
            ?: "[]"
        val pixelArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
        val maximumPixelArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE_MAXIMUM_RESOLUTION)
        } else {
            null
        }
        val physicalIds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            characteristics.physicalCameraIds.joinToString(prefix = "[", postfix = "]")
        } else {
            "[]"
        }
        val scalerMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val regularJpegSizes = scalerMap
            ?.getOutputSizes(ImageFormat.JPEG)
            ?.sortedWith(RegularJpegSizeComparator())
            ?.joinToString { it.regularJpegSizeLabel }
            ?: "[]"
        val highJpegSizes = scalerMap
            ?.getHighResolutionOutputSizes(ImageFormat.JPEG)
            ?.sortedWith(HighJpegSizeComparator())
            ?.joinToString { it.highJpegSizeLabel }
            ?: "[]"
        val maximumJpegSizes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION)
                ?.getOutputSizes(ImageFormat.JPEG)
                ?.sortedWith(MaximumJpegSizeComparator())
                ?.joinToString { it.maximumJpegSizeLabel }
                ?: "[]"
        } else {
            "[]"
        }

        Log.d(TAG, "Camera id=$id capabilities=$capabilities")
        Log.d(TAG, "Camera id=$id physicalIds=$physicalIds pixelArray=$pixelArray maxPixelArray=$maximumPixelArray")
        Log.d(TAG, "Camera id=$id JPEG regular=$regularJpegSizes")
        Log.d(TAG, "Camera id=$id JPEG high=$highJpegSizes")
        Log.d(TAG, "Camera id=$id JPEG maximum=$maximumJpegSizes")
    }

    /**
     * Capability values not listed here are printed as their raw number.
     */
    private fun capabilityName(capability: Int): String {
        return when (capability) {
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE -> "BACKWARD_COMPATIBLE"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR -> "MANUAL_SENSOR"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING -> "MANUAL_POST_PROCESSING"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW -> "RAW"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING -> "PRIVATE_REPROCESSING"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS -> "READ_SENSOR_SETTINGS"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE -> "BURST_CAPTURE"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING -> "YUV_REPROCESSING"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT -> "DEPTH_OUTPUT"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO -> "CONSTRAINED_HIGH_SPEED_VIDEO"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA -> "LOGICAL_MULTI_CAMERA"
            CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR -> "ULTRA_HIGH_RESOLUTION_SENSOR"
            else -> capability.toString()
        }
    }

    /**
     * Tries three tiers in order. First, on API 31 and later, the maximum-resolution stream map,
     * which sets both flags. Second, high-resolution sizes from the regular map, which set only
     * the extended flag. Third, the largest regular JPEG size. Example: a maximum map offering
     * 8000x6000 wins over a regular 4000x3000, and the photo is then captured in maximum sensor
     * pixel mode on its own session.
     */
    private fun selectBestJpegSize(characteristics: CameraCharacteristics): JpegSizeChoice {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val maximumMap =
                characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION,
                )
            val maximumSizes = maximumMap?.getOutputSizes(ImageFormat.JPEG)
            val maximumSize =
                maximumSizes?.maxByOrNull { size ->
                    size.width.toLong() * size.height.toLong()
                }

            if (maximumSize != null) {
                Log.d(TAG, "Maximum-resolution JPEG size = ${maximumSize.width} x ${maximumSize.height}")
                return JpegSizeChoice(
                    size = maximumSize,
                    usesMaximumSensorMode = true,
                    usesExtendedResolution = true,
                )
            }
        }

        val streamMap =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val highSizes = streamMap?.getHighResolutionOutputSizes(ImageFormat.JPEG)
        val highSize =
            highSizes?.maxByOrNull { size ->
                size.width.toLong() * size.height.toLong()
            }

        if (highSize != null) {
            Log.d(TAG, "High-resolution JPEG size = ${highSize.width} x ${highSize.height}")
            return JpegSizeChoice(
                size = highSize,
                usesMaximumSensorMode = false,
                usesExtendedResolution = true,
            )
        }

        val regularSize = selectRegularJpegSize(characteristics)

        Log.d(TAG, "Regular JPEG size = ${regularSize.width} x ${regularSize.height}")
        return JpegSizeChoice(
            size = regularSize,
            usesMaximumSensorMode = false,
            usesExtendedResolution = false,
        )
    }

    /**
     * When the stream map or its JPEG list is missing, a fixed fallback size is returned instead
     * of null.
     */
    internal fun selectRegularJpegSize(characteristics: CameraCharacteristics): Size {
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val sizes = map?.getOutputSizes(ImageFormat.JPEG)
        return sizes?.maxByOrNull { it.width.toLong() * it.height.toLong() }
            ?: Size(4000, 3000)
    }

    /**
     * Recomputes the full choice but returns only the size. The mode flags set at open time are
     * not touched.
     */
    private fun selectJpegSize(characteristics: CameraCharacteristics): Size {
        return selectBestJpegSize(characteristics).size
    }

    /**
     * The preview bounds limit selectPreviewSize. FOCUS_TIMEOUT_MS caps how long
     * startFastAutoFocus waits before it captures. The AUTO_FALLBACK values seed lastAutoIso and
     * lastAutoShutterNs.
     */
    companion object {
        private const val TAG = "CYRARO_NATIVE_PREVIEW"
        private const val MAX_PREVIEW_LONG_SIDE = 1920
        private const val MAX_PREVIEW_SHORT_SIDE = 1440
        private const val FOCUS_TIMEOUT_MS = 700L

        private const val AUTO_FALLBACK_ISO = 400
        private const val AUTO_FALLBACK_SHUTTER_NS = 16_666_667L
    }

    /**
     * Keeps the sizes within the long-side and short-side bounds, or all sizes if none fit. Among
     * those it prefers the largest with the photo's ratio within 0.02. Failing that, it takes the
     * closest ratio, with larger area breaking ties. Example: for a 4000x3000 photo with
     * 3840x2160, 1920x1080, 1440x1080 and 1280x960 offered, 3840x2160 is out of bounds, two sizes
     * match 4:3, and 1440x1080 wins.
     */
    private fun selectPreviewSize(
        characteristics: CameraCharacteristics,
        photoSize: Size,
    ): Size {
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val sizes = map?.getOutputSizes(SurfaceTexture::class.java)?.toList().orEmpty()

        if (sizes.isEmpty()) return Size(1440, 1080)

        val photoRatio = aspectRatioLongByShort(photoSize)

        val bounded = sizes.filter {
            maxOf(it.width, it.height) <= MAX_PREVIEW_LONG_SIDE &&
                minOf(it.width, it.height) <= MAX_PREVIEW_SHORT_SIDE
        }.ifEmpty { sizes }

        val sameRatio = bounded.filter {
            abs(aspectRatioLongByShort(it) - photoRatio) < 0.02
        }

        val selected =
            sameRatio.maxByOrNull {
                it.width.toLong() * it.height.toLong()
            } ?: bounded.minWithOrNull(
                ThenByAreaDescendingComparator(
                    compareBy { abs(aspectRatioLongByShort(it) - photoRatio) },
                ),
            ) ?: Size(1440, 1080)

        Log.d(TAG, "Preview size = ${selected.width} x ${selected.height}")
        return selected
    }

    /**
     * Orientation-independent ratio: 1080x1440 and 1440x1080 both give 1.333. The divisor is at
     * least 1, so a zero side cannot divide by zero.
     */
    private fun aspectRatioLongByShort(size: Size): Double =
        maxOf(size.width, size.height).toDouble() /
            minOf(size.width, size.height).coerceAtLeast(1).toDouble()

    /**
     * True when the long-to-short ratio is within 0.01 of 4/3. Example: 4000x3000 qualifies and
     * 1920x1080 does not.
     */
    private fun isFourThree(size: Size): Boolean {
        val ratio =
            maxOf(size.width, size.height).toDouble() /
                minOf(size.width, size.height).toDouble()
        return abs(ratio - (4.0 / 3.0)) < 0.01
    }

    /**
     * Sends one autofocus capture on the preview surface, then takes the photo when focus locks or
     * when FOCUS_TIMEOUT_MS expires, whichever comes first. With AUTO available it triggers a
     * focus scan and checks that single result for a locked state. If the lock is not reported in
     * it, the timeout takes over. With only continuous focus, no trigger is sent and a passive
     * focused result or the timeout starts the capture. With neither mode, the photo is taken
     * immediately.
     */
    private fun startFastAutoFocus(
        session: CameraCaptureSession,
        camera: CameraDevice,
        characteristics: CameraCharacteristics,
        previewTarget: Surface,
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        jpegOrientation: Int,
    ) {
        val modes = characteristics.get(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
        ) ?: IntArray(0)

        val canUseAuto = modes.contains(CameraMetadata.CONTROL_AF_MODE_AUTO)

        val canUseContinuousPicture =
            modes.contains(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

        if (!canUseAuto && !canUseContinuousPicture) {
            capturePhoto(
                session,
                camera,
                characteristics,
                quality,
                zoom,
                flashMode,
                exposure,
                jpegOrientation,
            )
            return
        }

        val requestBuilder = camera.createCaptureRequest(
            CameraDevice.TEMPLATE_PREVIEW,
        )

        requestBuilder.addTarget(previewTarget)

        if (canUseAuto) {
            requestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CameraMetadata.CONTROL_AF_MODE_AUTO,
            )

            requestBuilder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START,
            )
        } else {
            requestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            )
        }

        applyZoom(requestBuilder, characteristics, zoom)
        applyFlashMode(requestBuilder, characteristics, flashMode, true)
        applyExposure(requestBuilder, characteristics, exposure)
        applyManualControls(requestBuilder, characteristics)

        val focusFinished = AtomicBoolean()

        // A one-shot capture, so the repeating preview resumes afterwards. FastAutoFocusCallback
        // reads the AF state of its results and finishes focus once it settles.
        session.capture(
            requestBuilder.build(),
            FastAutoFocusCallback(
                canUseAuto,
                focusFinished,
                this,
                session,
                camera,
                characteristics,
                quality,
                zoom,
                flashMode,
                exposure,
                jpegOrientation,
            ),
            backgroundHandler,
        )

        // If backgroundHandler is null no timeout is scheduled, and the photo then depends on the
        // AF lock alone.
        backgroundHandler?.postDelayed({
            finishFocus(
                focusFinished,
                session,
                camera,
                characteristics,
                quality,
                zoom,
                flashMode,
                exposure,
                jpegOrientation,
            )
        }, FOCUS_TIMEOUT_MS)
    }

    /**
     * Takes the photo once per focus attempt, on AF lock or on timeout. Both the capture callback
     * and the timeout call this on the background thread, and the focusFinished flag they share
     * makes only the first call capture. The isCapturingPhoto check also blocks a call if another
     * capture already started.
     */
    internal fun finishFocus(
        focusFinished: AtomicBoolean,
        session: CameraCaptureSession,
        camera: CameraDevice,
        characteristics: CameraCharacteristics,
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        jpegOrientation: Int,
    ) {
        if (focusFinished.get() || isCapturingPhoto) return

        focusFinished.set(true)

        capturePhoto(
            session,
            camera,
            characteristics,
            quality,
            zoom,
            flashMode,
            exposure,
            jpegOrientation,
        )
    }

    /**
     * Reuses the reader while its size matches and otherwise recreates it with room for three
     * images. The listener is re-registered on every call, so the most recent caller's
     * restorePreviewAfterCapture decides what happens after the save. true rebuilds the whole
     * preview session, as the reader-only photo session requires. false only restarts the
     * repeating preview.
     */
    private fun prepareImageReader(jpegSize: Size, restorePreviewAfterCapture: Boolean): Surface? {
        val currentSize = imageReaderSize
        val needsNewReader =
            imageReader == null ||
                currentSize == null ||
                currentSize.width != jpegSize.width ||
                currentSize.height != jpegSize.height

        if (needsNewReader) {
            imageReader?.close()

            imageReader = ImageReader.newInstance(
                jpegSize.width,
                jpegSize.height,
                ImageFormat.JPEG,
                3,
            )

            imageReaderSize = jpegSize
        }

        val reader = imageReader ?: return null

        reader.setOnImageAvailableListener(
            { imageReader ->
                var image: android.media.Image? = null

                try {
                    // acquireLatestImage drops older queued frames. It throws
                    // IllegalStateException when all three images are still held, and that frame
                    // is then skipped.
                    image = imageReader.acquireLatestImage()
                } catch (error: IllegalStateException) {
                    Log.w(
                        TAG,
                        "ImageReader buffer was temporarily exhausted",
                        error,
                    )
                    return@setOnImageAvailableListener
                }

                if (image == null) {
                    return@setOnImageAvailableListener
                }

                val capture = pendingCapture

                try {
                    // An image that arrives with no queued request is closed and dropped, so it
                    // cannot fill the reader's three slots.
                    if (capture == null) {
                        image.close()
                        return@setOnImageAvailableListener
                    }

                    val timestamp =
                        SimpleDateFormat(
                            "yyyyMMdd_HHmmss_SSS",
                            Locale.US,
                        ).format(Date())

                    val file = File(
                        File(
                            Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES,
                            ),
                            "Cyraro",
                        ),
                        "IMG_$timestamp.jpg",
                    )

                    if (!file.parentFile!!.exists()) {
                        file.parentFile!!.mkdirs()
                    }

                    // A JPEG image has a single plane holding the compressed bytes, so plane 0 is
                    // written to the file as is.
                    val buffer = image.planes[0].buffer

                    FileOutputStream(file).use { output ->
                        val channel = output.channel

                        // A channel write may take only part of the buffer, so the loop repeats
                        // until nothing remains.
                        while (buffer.hasRemaining()) {
                            channel.write(buffer)
                        }
                    }

                    image.close()

                    Log.d(
                        TAG,
                        "Native high quality photo saved: ${file.absolutePath} " +
                            "size=${jpegSize.width}x${jpegSize.height}",
                    )

                    // Both flags are cleared before the result is answered, so the caller can
                    // request the next photo right away.
                    isCapturingPhoto = false
                    pendingCapture = null

                    capture.result.success(file.absolutePath)
                    if (restorePreviewAfterCapture) {
                        createPreviewSession()
                    } else {
                        updateRepeatingPreview()
                    }
                } catch (error: Exception) {
                    // Any failure from the directory, file or write still closes the image, clears
                    // both flags and answers with SAVE_IMAGE, so the reader and the request are
                    // never left held.
                    try {
                        image.close()
                    } catch (_: Exception) {
                    }

                    Log.e(TAG, "Save high quality image error", error)

                    isCapturingPhoto = false
                    pendingCapture = null

                    capture?.result?.error(
                        "SAVE_IMAGE",
                        error.message ?: "Failed to save image",
                        null,
                    )

                    if (restorePreviewAfterCapture) {
                        createPreviewSession()
                    } else {
                        updateRepeatingPreview()
                    }
                }
            },
            backgroundHandler,
        )

        return reader.surface
    }

    /**
     * Builds a still-capture request that targets only the reader surface. The JPEG therefore
     * comes back solely through the ImageReader listener; the capture callback only answers a
     * still that fails without one. Flash is applied in capture form, so "auto" and "always" can
     * fire here. The shutter sound plays just before the request is submitted.
     */
    private fun capturePhotoOnActiveSession(
        session: CameraCaptureSession,
        camera: CameraDevice,
        characteristics: CameraCharacteristics,
        readerSurface: Surface,
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        jpegOrientation: Int,
    ) {
        val requestBuilder = camera.createCaptureRequest(
            CameraDevice.TEMPLATE_STILL_CAPTURE,
        )

        requestBuilder.addTarget(readerSurface)

        requestBuilder.set(
            CaptureRequest.JPEG_ORIENTATION,
            jpegOrientation,
        )

        requestBuilder.set(
            CaptureRequest.JPEG_QUALITY,
            quality.coerceIn(1, 100).toByte(),
        )

        requestBuilder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
        )

        requestBuilder.set(
            CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE,
        )

        applyHighQualityCaptureOptions(requestBuilder, characteristics)

        // Requested only when the JPEG size came from the maximum-resolution map. That size needs
        // this pixel mode.
        if (
            jpegUsesMaximumSensorMode &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) {
            requestBuilder.set(
                CaptureRequest.SENSOR_PIXEL_MODE,
                CameraMetadata.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION,
            )
        }

        applyZoom(requestBuilder, characteristics, zoom)
        applyFlashMode(requestBuilder, characteristics, flashMode, false)
        applyExposure(requestBuilder, characteristics, exposure)
        applyManualControls(requestBuilder, characteristics)

        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)

        session.capture(
            requestBuilder.build(),
            stillCaptureCallback(false),
            backgroundHandler,
        )
    }

    /**
     * A still the camera failed without capturing never reaches the reader, so the photo is
     * answered here and the preview restored as the listener would.
     */
    internal fun stillCaptureCallback(restorePreviewAfterCapture: Boolean) =
        object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureFailed(
                session: CameraCaptureSession,
                request: CaptureRequest,
                failure: CaptureFailure,
            ) {
                if (failure.wasImageCaptured()) return
                isCapturingPhoto = false
                pendingCapture?.result?.error("CAPTURE", "Capture failed: ${failure.reason}", null)
                pendingCapture = null
                if (restorePreviewAfterCapture) createPreviewSession() else updateRepeatingPreview()
            }
        }

    /**
     * Marks a capture as in flight, then takes one of two paths. In regular mode the reader is
     * already part of the session, so the capture runs on it directly. In extended mode the
     * preview session is torn down and a session with only the reader is built. The preview then
     * freezes until the listener rebuilds the preview session after the save.
     */
    internal fun capturePhoto(
        session: CameraCaptureSession,
        camera: CameraDevice,
        characteristics: CameraCharacteristics,
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        jpegOrientation: Int,
    ) {
        if (isCapturingPhoto) return

        isCapturingPhoto = true

        val jpegSize = jpegSize ?: selectJpegSize(characteristics)

        if (!jpegUsesExtendedResolution) {
            // Normally returns the existing reader at the same size and re-registers its listener.
            // With false, only the repeating preview is restarted after the save.
            val readerSurface = prepareImageReader(jpegSize, false)

            if (readerSurface == null) {
                pendingCapture?.result?.error(
                    "NO_READER",
                    "ImageReader is not ready",
                    null,
                )
                pendingCapture = null
                isCapturingPhoto = false
                return
            }

            capturePhotoOnActiveSession(
                session,
                camera,
                characteristics,
                readerSurface,
                quality,
                zoom,
                flashMode,
                exposure,
                jpegOrientation,
            )

            return
        }

        // Stop and abort errors are ignored, because the session is closed and replaced next.
        try {
            session.stopRepeating()
            session.abortCaptures()
        } catch (_: Exception) {
        }

        try {
            captureSession?.close()
        } catch (_: Exception) {
        }

        captureSession = null

        // With true, the listener rebuilds the preview session after the save, because this
        // reader-only session has no preview surface.
        val captureSurface = prepareImageReader(jpegSize, true)

        // Without a reader the request fails, both flags are cleared, and the preview session is
        // rebuilt, because the old one was already closed above.
        if (captureSurface == null) {
            pendingCapture?.result?.error(
                "NO_READER",
                "ImageReader is not ready",
                null,
            )
            pendingCapture = null
            isCapturingPhoto = false
            createPreviewSession()
            return
        }

        camera.createCaptureSession(
            listOf(captureSurface),
            CapturePhotoSessionCallback(
                this,
                camera,
                captureSurface,
                jpegOrientation,
                quality,
                characteristics,
                zoom,
                flashMode,
                exposure,
            ),
            backgroundHandler,
        )
    }

    /**
     * usesExtendedResolution means the size is outside the regular stream configuration, and
     * usesMaximumSensorMode means the capture needs the maximum-resolution pixel mode.
     */
    private data class JpegSizeChoice(
        val size: Size,
        val usesMaximumSensorMode: Boolean,
        val usesExtendedResolution: Boolean,
    )

    /**
     * Uses the subtracting formula for every lens facing. Example: sensor 90 with the display at
     * ROTATION_270 gives (90 − 270 + 360) % 360 = 180.
     */
    private fun getJpegOrientation(characteristics: CameraCharacteristics): Int {
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val displayRotation = activity.windowManager.defaultDisplay.rotation

        val deviceOrientation = when (displayRotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        return (sensorOrientation - deviceOrientation + 360) % 360
    }

    /**
     * Maps the preview buffer onto the view. For 90 and 270 degree displays the swapped buffer
     * rectangle is centred on the view and scaled to fill it. It is then rotated by 90 × (rotation
     * − 2): ROTATION_90 becomes −90 degrees and ROTATION_270 becomes +90 degrees. ROTATION_0
     * leaves the matrix as identity, which resets any earlier transform. It returns early before a
     * preview size is known or while the view has zero size.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val size = previewSize ?: return
        if (viewWidth == 0 || viewHeight == 0) return

        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val centerX = viewWidth / 2f
        val centerY = viewHeight / 2f
        val bufferRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val rotatedRect = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat())

        when (rotation) {
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                rotatedRect.offset(
                    centerX - rotatedRect.centerX(),
                    centerY - rotatedRect.centerY(),
                )
                matrix.setRectToRect(bufferRect, rotatedRect, Matrix.ScaleToFit.FILL)
                // Example: a 2400x1080 view and a 1440x1080 preview give max(1080/1080, 2400/1440)
                // ≈ 1.667. The larger factor fills the view and crops the overflow instead of
                // letterboxing.
                val scale = max(
                    viewHeight / size.height.toFloat(),
                    viewWidth / size.width.toFloat(),
                )
                matrix.postScale(scale, scale, centerX, centerY)
                matrix.postRotate(90f * (rotation - 2), centerX, centerY)
            }
            Surface.ROTATION_180 -> {
                matrix.postRotate(180f, centerX, centerY)
            }
        }

        textureView.setTransform(matrix)
    }

    /**
     * Converts an EV value into a whole number of compensation steps. Example: 0.5 EV with a step
     * of 1/3 is 1.5, which rounds to 2 and is then clamped to the device range. If the range or
     * step is missing, nothing is set.
     */
    internal fun applyExposure(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics,
        exposure: Float,
    ) {
        val range = characteristics.get(
            CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE,
        ) ?: return

        val step = characteristics.get(
            CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP,
        ) ?: return

        val compensationSteps = (exposure / step.toFloat()).roundToInt()

        val clampedStep = compensationSteps.coerceIn(
            range.lower,
            range.upper,
        )

        requestBuilder.set(
            CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
            clampedStep,
        )
    }

    /**
     * Values below 1 are raised to 1. On API 30 and later with a zoom-ratio range, the ratio is
     * clamped and sent directly. Otherwise a centred crop of the active array is used. Example: a
     * 4000x3000 array at zoom 2 gives a 2000x1500 crop at left 1000 and top 750. If the maximum
     * digital zoom is unknown, the requested zoom itself is the upper limit.
     */
    internal fun applyZoom(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics,
        zoom: Float,
    ) {
        val requestedZoom = zoom.coerceAtLeast(1f)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val ratioRange = characteristics.get(
                CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE,
            )

            if (ratioRange != null) {
                val clampedRatio = requestedZoom.coerceIn(
                    ratioRange.lower,
                    ratioRange.upper,
                )

                requestBuilder.set(
                    CaptureRequest.CONTROL_ZOOM_RATIO,
                    clampedRatio,
                )

                return
            }
        }

        val activeArray = characteristics.get(
            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
        ) ?: return

        val maximumZoom = characteristics.get(
            CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM,
        ) ?: requestedZoom

        val clampedZoom = requestedZoom.coerceIn(
            1f,
            maximumZoom,
        )

        val cropWidth = (
            activeArray.width() / clampedZoom
            ).roundToInt()

        val cropHeight = (
            activeArray.height() / clampedZoom
            ).roundToInt()

        val left = activeArray.left + (
            activeArray.width() - cropWidth
            ) / 2

        val top = activeArray.top + (
            activeArray.height() - cropHeight
            ) / 2

        val cropRegion = Rect(
            left,
            top,
            left + cropWidth,
            top + cropHeight,
        )

        requestBuilder.set(
            CaptureRequest.SCALER_CROP_REGION,
            cropRegion,
        )
    }

    /**
     * Used only for still captures. Each high-quality mode is set only if the camera lists it, so
     * a missing key leaves that control at the template default. Optical stabilisation is turned
     * on when available, and zero-shutter-lag is disabled on API 26 and later.
     */
    internal fun applyHighQualityCaptureOptions(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics,
    ) {
        requestBuilder.set(
            CaptureRequest.CONTROL_MODE,
            CameraMetadata.CONTROL_MODE_AUTO,
        )

        // Only when the request has no quality, so the caller's quality is kept.
        if (requestBuilder.get(CaptureRequest.JPEG_QUALITY) == null) {
            requestBuilder.set(
                CaptureRequest.JPEG_QUALITY,
                100.toByte(),
            )
        }

        requestBuilder.set(
            CaptureRequest.JPEG_THUMBNAIL_QUALITY,
            100.toByte(),
        )

        val noiseModes = characteristics.get(
            CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
        )
        if (
            supportsMode(
                noiseModes,
                CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY,
            )
        ) {
            requestBuilder.set(
                CaptureRequest.NOISE_REDUCTION_MODE,
                CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY,
            )
        }

        val edgeModes = characteristics.get(
            CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES,
        )
        if (
            supportsMode(
                edgeModes,
                CameraMetadata.EDGE_MODE_HIGH_QUALITY,
            )
        ) {
            requestBuilder.set(
                CaptureRequest.EDGE_MODE,
                CameraMetadata.EDGE_MODE_HIGH_QUALITY,
            )
        }

        val aberrationModes = characteristics.get(
            CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES,
        )
        if (
            supportsMode(
                aberrationModes,
                CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY,
            )
        ) {
            requestBuilder.set(
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY,
            )
        }

        val hotPixelModes = characteristics.get(
            CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES,
        )
        if (
            supportsMode(
                hotPixelModes,
                CameraMetadata.HOT_PIXEL_MODE_HIGH_QUALITY,
            )
        ) {
            requestBuilder.set(
                CaptureRequest.HOT_PIXEL_MODE,
                CameraMetadata.HOT_PIXEL_MODE_HIGH_QUALITY,
            )
        }

        val shadingModes = characteristics.get(
            CameraCharacteristics.SHADING_AVAILABLE_MODES,
        )
        if (
            supportsMode(
                shadingModes,
                CameraMetadata.SHADING_MODE_HIGH_QUALITY,
            )
        ) {
            requestBuilder.set(
                CaptureRequest.SHADING_MODE,
                CameraMetadata.SHADING_MODE_HIGH_QUALITY,
            )
        }

        val toneMapModes = characteristics.get(
            CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES,
        )
        if (
            supportsMode(
                toneMapModes,
                CameraMetadata.TONEMAP_MODE_HIGH_QUALITY,
            )
        ) {
            requestBuilder.set(
                CaptureRequest.TONEMAP_MODE,
                CameraMetadata.TONEMAP_MODE_HIGH_QUALITY,
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val distortionModes = characteristics.get(
                CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES,
            )

            if (
                supportsMode(
                    distortionModes,
                    CameraMetadata.DISTORTION_CORRECTION_MODE_HIGH_QUALITY,
                )
            ) {
                requestBuilder.set(
                    CaptureRequest.DISTORTION_CORRECTION_MODE,
                    CameraMetadata.DISTORTION_CORRECTION_MODE_HIGH_QUALITY,
                )
            }
        }

        val stabilizationModes = characteristics.get(
            CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION,
        )

        if (
            supportsMode(
                stabilizationModes,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON,
            )
        ) {
            requestBuilder.set(
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON,
            )
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestBuilder.set(
                CaptureRequest.CONTROL_ENABLE_ZSL,
                false,
            )
        }
    }

    /**
     * A missing mode list counts as unsupported.
     */
    private fun supportsMode(modes: IntArray?, mode: Int): Boolean =
        modes != null && modes.contains(mode)

    /**
     * The mode string is case-insensitive. If the flash is unavailable, "off" or unrecognised, the
     * result is plain auto-exposure with the flash off. "torch" keeps the torch lit in both
     * preview and capture. "auto" and "always" change the AE mode only when continuousRepeat is
     * false, so the flash fires only on the still capture. applyManualControls always runs after this, so
     * manual exposure overrides any AE mode chosen here.
     */
    internal fun applyFlashMode(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics,
        flashMode: String,
        continuousRepeat: Boolean,
    ) {
        val flashAvailable =
            characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        val mode = flashMode.lowercase(Locale.US)
        if (!flashAvailable || mode == "off") {
            requestBuilder.set(
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON,
            )
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            return
        }

        when (mode) {
            "torch" -> {
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON,
                )
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
            }
            "auto" -> {
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    if (continuousRepeat) {
                        CaptureRequest.CONTROL_AE_MODE_ON
                    } else {
                        CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                    },
                )
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
            "always" -> {
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    if (continuousRepeat) {
                        CaptureRequest.CONTROL_AE_MODE_ON
                    } else {
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                    },
                )
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
            else -> {
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON,
                )
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
        }
    }

    /**
     * Handles three independent settings in turn: ISO and shutter, aperture, and white balance.
     */
    internal fun applyManualControls(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics,
    ) {
        // manual ISO/shutter — فقط وقتی ISO یا shutter دستی تنظیم شده
        val isoSetting = currentIso
        // Manual exposure needs the MANUAL_SENSOR capability and both ranges. Each value is
        // clamped, so a requested ISO of 100000 on a 100..3200 sensor becomes 3200. Without that
        // support, AE is forced on, which also replaces any flash AE mode set earlier.
        val shutterSetting = currentShutterNs
        if (isoSetting != null || shutterSetting != null) {
            val isoRange =
                characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            val shutterRange =
                characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            // اگر فقط یکی تنظیم شده، بقیه از آخرین مقدار auto
            val iso = isoSetting ?: lastAutoIso
            val shutter = shutterSetting ?: lastAutoShutterNs
            val supportsManual =
                characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                    ?.contains(
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                    ) ?: false
            if (supportsManual && isoRange != null && shutterRange != null) {
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_OFF,
                )
                requestBuilder.set(
                    CaptureRequest.SENSOR_SENSITIVITY,
                    iso.coerceIn(isoRange.lower, isoRange.upper),
                )
                requestBuilder.set(
                    CaptureRequest.SENSOR_EXPOSURE_TIME,
                    shutter.coerceIn(shutterRange.lower, shutterRange.upper),
                )
            } else {
                // fallback: auto سخت‌افزاری
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON,
                )
            }
        }

        // aperture — باید از لیست دقیق سخت‌افزار باشه، نزدیک‌ترین رو انتخاب کن
        currentAperture?.let { requestedAperture ->
            val available = characteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES,
            )?.toList().orEmpty()
            // Example: requesting 2.0 on a lens offering 1.8 and 2.4 picks 1.8, which is 0.2 away
            // instead of 0.4.
            if (available.isNotEmpty()) {
                val nearest = available.minByOrNull { abs(it - requestedAperture) }
                nearest?.let { requestBuilder.set(CaptureRequest.LENS_APERTURE, it) }
            }
        }

        // white balance
        val wb = currentWhiteBalance.lowercase(Locale.US)
        // Only a value of the form "kelvin:<number>" takes this path. A bare number or a
        // non-numeric suffix goes to the named-mode branch and ends up as AWB auto.
        val kelvinValue =
            wb.removePrefix("kelvin:").toFloatOrNull()
        if (wb.startsWith("kelvin:") && kelvinValue != null) {
            val availableModes = characteristics.get(
                CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
            )?.toList().orEmpty()

            // Maps ranges of temperature to preset modes. Example: 5000 K is below 6500, so it
            // selects daylight.
            val namedMode = when {
                kelvinValue < 3500f -> CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT
                kelvinValue < 4500f -> CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT
                kelvinValue < 6500f -> CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT
                kelvinValue < 8000f -> CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT
                else -> CaptureRequest.CONTROL_AWB_MODE_SHADE
            }

            if (availableModes.contains(namedMode)) {
                requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, namedMode)
            } else {
                // fallback دستی: تبدیل کلوین به RGB تقریبی و سوار روی
                // کانال‌ها
                val kelvin = kelvinValue.coerceIn(2300f, 10000f)
                // Example: 5000 K gives 50, so r = 255, g ≈ 99.47 × ln 50 − 161.12 ≈ 228.0 and b ≈
                // 138.52 × ln 40 − 305.04 ≈ 205.9. The gains undo that light's colour: R ≈ 0.89 and
                // B ≈ 1.11, with both greens at 1.
                val hundredsOfKelvin = kelvin / 100f
                val r: Float
                val g: Float
                val b: Float
                if (hundredsOfKelvin <= 66f) {
                    r = 255f
                    g = (99.4708f * ln(hundredsOfKelvin) - 161.1196f).coerceIn(0f, 255f)
                } else {
                    r =
                        (
                            329.6987f *
                                (hundredsOfKelvin - 60f).toDouble().pow(-0.1332048).toFloat()
                            ).coerceIn(0f, 255f)
                    g =
                        (
                            288.1222f *
                                (hundredsOfKelvin - 60f).toDouble().pow(-0.0755148).toFloat()
                            ).coerceIn(0f, 255f)
                }
                b = when {
                    hundredsOfKelvin >= 66f -> 255f
                    hundredsOfKelvin <= 19f -> 0f
                    else -> (138.5177f * ln(hundredsOfKelvin - 10f) - 305.0448f).coerceIn(0f, 255f)
                }

                // Auto white balance must be off, and color correction must be in
                // transform-matrix mode, for the channel gains below to take effect.
                requestBuilder.set(
                    CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_OFF,
                )
                requestBuilder.set(
                    CaptureRequest.COLOR_CORRECTION_MODE,
                    CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX,
                )
                requestBuilder.set(
                    CaptureRequest.COLOR_CORRECTION_GAINS,
                    RggbChannelVector(
                        (g / r.coerceAtLeast(1f)).coerceIn(0.1f, 8f),
                        1f,
                        1f,
                        (g / b.coerceAtLeast(1f)).coerceIn(0.1f, 8f),
                    ),
                )
            }
        } else {
            val availableModes = characteristics.get(
                CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
            )?.toList().orEmpty()
            // If the camera lists no AWB modes, nothing is set. Unknown names and names the camera
            // lacks both become AWB auto.
            if (availableModes.isNotEmpty()) {
                val mode = when (wb) {
                    "daylight" -> CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT
                    "cloudy" -> CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT
                    "tungsten" -> CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT
                    "fluorescent" -> CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT
                    "shade" -> CaptureRequest.CONTROL_AWB_MODE_SHADE
                    else -> CaptureRequest.CONTROL_AWB_MODE_AUTO
                }
                requestBuilder.set(
                    CaptureRequest.CONTROL_AWB_MODE,
                    if (availableModes.contains(mode)) mode else CaptureRequest.CONTROL_AWB_MODE_AUTO,
                )
            }
        }
    }

    /**
     * Does nothing while a thread is alive, so repeated calls never start a second looper.
     */
    private fun startBackgroundThread() {
        if (backgroundThread?.isAlive == true) return

        backgroundThread = HandlerThread("NativeCameraPreviewThread").also { thread ->
            thread.start()
            backgroundHandler = Handler(thread.looper)
        }
    }

    /**
     * quitSafely still delivers messages that are already due but drops pending delayed ones, such
     * as a focus timeout. The nulled handler also makes later postDelayed calls no-ops.
     */
    private fun stopBackgroundThread() {
        backgroundThread?.quitSafely()
        backgroundThread = null
        backgroundHandler = null
    }

    /**
     * Stops an active recording without deleting its file, then closes the session, device, reader
     * and preview surface, swallowing each error. Flags are reset so openCameraIfReady can run
     * again. Characteristics, sizes and pendingCapture are kept. A photo still waiting for its
     * result is therefore captured again once a new preview session is configured.
     */
    private fun closeCamera() {
        if (isRecordingVideo) {
            try {
                mediaRecorder?.stop()
            } catch (_: Exception) {}
        }
        isRecordingVideo = false
        releaseRecorder(false)
        recordingPath = null
        recordingVideoSize = null
        try {
            captureSession?.close()
        } catch (_: Exception) {}
        captureSession = null

        try {
            cameraDevice?.close()
        } catch (_: Exception) {}
        cameraDevice = null

        try {
            imageReader?.close()
        } catch (_: Exception) {}
        imageReader = null
        imageReaderSize = null

        try {
            previewSurface?.release()
        } catch (_: Exception) {}
        previewSurface = null

        isOpeningCamera = false
        isCapturingPhoto = false
    }
}

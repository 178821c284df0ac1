/*
 * Bridges a Flutter method channel to the Android camera2 API and takes still photos. Calls about
 * recording, preview settings and camera ranges go to the active native preview view when one
 * exists. A "takePicture" call with no such view opens the camera on a background thread and picks
 * a camera and JPEG size. It then runs one autofocus request and fires a still capture once focus
 * locks or a timeout passes. The ImageReader listener writes the resulting JPEG to the public
 * Pictures folder, replies to Dart with the path and closes everything. The capture state lives in
 * fields shared by these callbacks, which all run on the same background handler.
 */
package com.cyraro.cyraro

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaActionSound
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface

import androidx.core.app.ActivityCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Each one-shot capture rebuilds the device, session and reader fields below, and closeCamera
 * tears them down again after each capture succeeds or fails.
 */
class MainActivity : FlutterActivity() {

    /**
     * Camera callbacks, the image listener and the focus timeout are all posted here, so the
     * capture fields are read and written on this one thread; openCamera needs it to be non-null.
     */
    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null
    /**
     * Set in onOpened and read by captureStillPicture, which does nothing if it is still null.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Assigned in openCamera before the device is opened and read again in captureStillPicture to
     * fetch characteristics.
     */
    private lateinit var cameraId: String
    private lateinit var cameraManager: CameraManager
    private var captureSession: CameraCaptureSession? = null
    /**
     * Created fresh for every capture at the chosen JPEG size; its surface is the only output of
     * the capture session.
     */
    private lateinit var imageReader: ImageReader
    /**
     * Stays false during the autofocus phase so its frames are discarded, and turns true when the
     * still request is sent, so only the next image gets saved.
     */
    private var isCapturingPhoto = false
    /**
     * True from the focus request until its frame reaches the reader; its JPEG can arrive after
     * the focus lock has already sent the still, and is then discarded too.
     */
    private var isFocusFramePending = false
    /**
     * One shutter sound for the activity's life, released in onDestroy.
     */
    private val mediaActionSound = MediaActionSound()
    /**
     * JPEG size chosen in openCamera for the selected camera; reset to null at the start of every
     * openCamera call.
     */
    private var maxResolution: Size? = null
    /**
     * True when maxResolution came from the maximum-resolution stream map, so capture requests
     * must also ask for the maximum-resolution pixel mode.
     */
    private var maxResolutionUsesMaximumSensorMode = false
    private lateinit var nativeCameraPreviewFactory: NativeCameraPreviewFactory
    /**
     * Channel name shared with the Dart side; a mismatch leaves every call here unanswered.
     */
    private val CHANNEL = "native_camera"

    /**
     * Sets up the camera service, the preview view factory and the method channel handler in the
     * order the later calls depend on them.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Fetched here because openCamera and captureStillPicture both use it and it is lateinit.
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager

        nativeCameraPreviewFactory = NativeCameraPreviewFactory(this, cameraManager)

        // The string is the platform view type that Flutter code names when it embeds the native
        // preview.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_camera_preview",
            nativeCameraPreviewFactory
        )

        // Every branch answers through result, either directly or later from a camera callback.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "takePicture" -> {
                    val requestedCameraId = call.argument<String>("cameraId")
                    // A missing quality means 100; any Number is truncated to Int, so 85.9 becomes
                    // 85.
                    val quality = call.argument<Number>("quality")?.toInt() ?: 100
                    val flash = call.argument<Boolean>("flash") ?: false
                    // An explicit flashMode wins; otherwise the boolean decides, for example
                    // flash=true with no flashMode gives "always".
                    val flashMode = call.argument<String>("flashMode")
                        ?: if (flash) "always" else "off"
                    val zoom = call.argument<Number>("zoom")?.toDouble() ?: 1.0
                    val exposure = call.argument<Number>("exposure")?.toDouble() ?: 0.0
                    // The manual values iso, shutterNs and aperture stay null when absent instead
                    // of taking a default.
                    val iso = call.argument<Number>("iso")?.toDouble()
                    val shutterNs = call.argument<Number>("shutterNs")?.toLong()
                    val aperture = call.argument<Number>("aperture")?.toDouble()
                    val whiteBalance = call.argument<String>("whiteBalance") ?: "auto"

                    val activeView = nativeCameraPreviewFactory.activeView
                    // With a live preview every parsed setting, including the manual ones and
                    // white balance, goes to the view, and the view is then responsible for the
                    // reply.
                    if (activeView != null) {
                        activeView.takePicture(
                            quality,
                            zoom.toFloat(),
                            flashMode,
                            exposure.toFloat(),
                            iso?.toInt(),
                            shutterNs,
                            aperture?.toFloat(),
                            whiteBalance,
                            result
                        )
                    } else {
                        // No live preview: open the camera just for this capture
                        startBackgroundThread()
                        // This path forwards only quality, zoom, flash mode and exposure;
                        // startBackgroundThread must run first because openCamera dereferences
                        // backgroundHandler.
                        openCamera(
                            requestedCameraId,
                            quality,
                            zoom.toFloat(),
                            flashMode,
                            exposure.toFloat(),
                            result
                        )
                    }
                }

                "startRecording" -> {
                    val withAudio = call.argument<Boolean>("withAudio") ?: false
                    val activeView = nativeCameraPreviewFactory.activeView
                    // Recording needs the live preview, so without one the caller gets a NOT_READY
                    // error instead of a reply.
                    if (activeView == null) {
                        result.error("NOT_READY", "Native camera preview is not available", null)
                    } else {
                        activeView.startRecording(withAudio, result)
                    }
                }

                "stopRecording" -> {
                    val activeView = nativeCameraPreviewFactory.activeView
                    if (activeView == null) {
                        result.error("NOT_READY", "Native camera preview is not available", null)
                    } else {
                        activeView.stopRecording(result)
                    }
                }

                "isRecording" -> {
                    val activeView = nativeCameraPreviewFactory.activeView
                    // Reports false rather than an error when no preview exists.
                    result.success(activeView?.isRecording() ?: false)
                }

                "getVideoInfo" -> {
                    val activeView = nativeCameraPreviewFactory.activeView
                    // Replies null when no preview exists.
                    result.success(activeView?.videoInfo)
                }

                "getPreviewAspectRatio" -> {
                    val activeView = nativeCameraPreviewFactory.activeView
                    result.success(activeView?.getPreviewAspectRatio())
                }

                "getExposureRange" -> {
                    val activeView = nativeCameraPreviewFactory.activeView
                    result.success(activeView?.getExposureRange())
                }

                "getSupportedApertures" -> {
                    val activeView = nativeCameraPreviewFactory.activeView
                    // An absent preview yields an empty list so Dart always receives a list.
                    result.success(activeView?.getSupportedApertures() ?: emptyList<Float>())
                }

                "updatePreviewSettings" -> {
                    val zoom = call.argument<Number>("zoom")?.toDouble() ?: 1.0
                    val exposure = call.argument<Number>("exposure")?.toDouble() ?: 0.0
                    val flashMode = call.argument<String>("flashMode") ?: "off"
                    val iso = call.argument<Number>("iso")?.toDouble()
                    val shutterNs = call.argument<Number>("shutterNs")?.toLong()
                    val aperture = call.argument<Number>("aperture")?.toDouble()
                    val whiteBalance = call.argument<String>("whiteBalance") ?: "auto"
                    // Defaults to false when the argument is missing.
                    val manualControlsConfigured =
                        call.argument<Boolean>("manualControlsConfigured") ?: false

                    val activeView = nativeCameraPreviewFactory.activeView
                    // With no active view the settings are dropped without notice.
                    activeView?.updateSettings(
                        zoom.toFloat(),
                        exposure.toFloat(),
                        flashMode,
                        iso?.toInt(),
                        shutterNs,
                        aperture?.toFloat(),
                        whiteBalance,
                        manualControlsConfigured
                    )
                    // Succeeds even when no view received the settings.
                    result.success(null)
                }

                "restartPreview" -> {
                    val activeView = nativeCameraPreviewFactory.activeView
                    // Like updatePreviewSettings, this replies success whether or not a view
                    // exists.
                    activeView?.restartPreview()
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }

    override fun onDestroy() {
        mediaActionSound.release()
        super.onDestroy()
    }

    /**
     * Chooses the camera and JPEG size, checks permission and opens the device; onOpened continues
     * into captureStillPicture, and each failure path closes the camera and replies with an error
     * code.
     */
    private fun openCamera(
        requestedCameraId: String?,
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        result: MethodChannel.Result
    ) {
        try {
            // Holds the requested id until it is validated; null means fall back to searching the
            // back cameras.
            var selectedId: String? = requestedCameraId

            // Cleared so a size from an earlier capture on another camera cannot leak into this
            // one.
            maxResolution = null
            maxResolutionUsesMaximumSensorMode = false

            // A requested id is used only when it is non-empty and listed by the camera manager;
            // any other value falls through to the back-camera search.
            if (!requestedCameraId.isNullOrEmpty() &&
                requestedCameraId in cameraManager.cameraIdList
            ) {

                val characteristics =
                    cameraManager.getCameraCharacteristics(requestedCameraId)

                val selection = selectBestJpegSize(characteristics)

                maxResolution = selection.first
                maxResolutionUsesMaximumSensorMode = selection.second
            } else {
                // Discards an empty or unknown id so the search below runs.
                selectedId = null
            }

            // Fall back to the back camera with the largest JPEG output
            if (selectedId == null) {
                // Starting at 0 lets the first back camera with a positive area win; a later
                // camera replaces it only when strictly larger, so ties keep the earlier id.
                var bestOutputSize = 0L

                for (id in cameraManager.cameraIdList) {
                    val ch = cameraManager.getCameraCharacteristics(id)
                    val facing = ch.get(CameraCharacteristics.LENS_FACING)

                    if (facing != CameraCharacteristics.LENS_FACING_BACK) {
                        continue
                    }

                    val selection = selectBestJpegSize(ch)
                    val candidateSize = selection.first
                    // Pixel count used for ranking, for example 4000x3000 gives 12,000,000.
                    val outputSize = candidateSize.width.toLong() * candidateSize.height.toLong()
                    Log.d(
                        TAG,
                        "Back camera candidate id=$id jpeg=${candidateSize.width}x${candidateSize.height}"
                    )

                    if (outputSize > bestOutputSize) {
                        bestOutputSize = outputSize
                        selectedId = id
                        maxResolution = candidateSize
                        maxResolutionUsesMaximumSensorMode = selection.second
                    }
                }
            }

            // Still null here means no valid id was requested and no camera reported
            // LENS_FACING_BACK.
            if (selectedId == null) {
                closeCamera()
                result.error("NO_CAMERA", "Back camera not found", null)
                return
            }

            // Stored in the field because the open callback and captureStillPicture read it later.
            cameraId = selectedId

            // The check comes after selection, so a denied permission still closes the camera and
            // replies PERMISSION without opening anything.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                closeCamera()
                result.error("PERMISSION", "Camera permission denied", null)
                return
            }

            // The state callbacks run on backgroundHandler; the !! throws if startBackgroundThread
            // was not called, and the catch below turns that into an EXCEPTION reply.
            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    Log.d(TAG, "Camera opened: $cameraId")
                    cameraDevice = camera
                    // The capture chain starts only once the device is open, since it needs the
                    // device to create the session.
                    captureStillPicture(quality, zoom, flashMode, exposure, result)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    // The device is closed directly here; the background thread and reader are
                    // left as they are.
                    camera.close()
                    result.error("DISCONNECTED", "Camera disconnected", null)
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    result.error("ERROR", "Camera error: $error", null)
                }
            }, backgroundHandler!!)

        } catch (e: Exception) {
            // Covers any exception thrown synchronously while choosing or opening the camera, such
            // as an access error from the camera manager.
            Log.e(TAG, "openCamera exception", e)
            closeCamera()
            result.error("EXCEPTION", e.message, null)
        }
    }

    /**
     * Builds the reader and session for one shot, then hands off to startFastAutoFocus; the reply
     * to Dart is sent later from the image listener or from a session failure.
     */
    private fun captureStillPicture(
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        result: MethodChannel.Result
    ) {

        // Without an open device nothing is sent to result here.
        val camera = cameraDevice ?: return

        val characteristics =
            cameraManager.getCameraCharacteristics(cameraId)

        // Read into a local once so the fallback decision and the pixel-mode decision see the same
        // value.
        val currentMaxResolution = maxResolution
        val selection = selectBestJpegSize(characteristics)
        val captureSize = currentMaxResolution ?: selection.first
        // The maximum-resolution mode is used when openCamera picked such a size, or when no size
        // was stored and the fresh selection reports one.
        val captureUsesMaximumSensorMode =
            maxResolutionUsesMaximumSensorMode ||
                (currentMaxResolution == null && selection.second)

        Log.d(
            TAG,
            "JPEG size = ${captureSize.width} x ${captureSize.height}"
        )

        // JPEG reader at the chosen size holding up to 3 images, since the autofocus request also
        // sends a frame here before the still.
        imageReader = ImageReader.newInstance(
            captureSize.width,
            captureSize.height,
            ImageFormat.JPEG,
            3
        )
        // Reset before the session exists so the first frames, which come from the focus request,
        // are thrown away.
        isCapturingPhoto = false
        isFocusFramePending = false

        // Runs on backgroundHandler for every image; it saves at most the still image, replies
        // once and closes the camera.
        imageReader.setOnImageAvailableListener({ reader ->

            val image = try {
                // acquireLatestImage throws IllegalStateException when all 3 images are already
                // held; that case is logged and the frame is skipped.
                reader.acquireLatestImage()
            } catch (e: IllegalStateException) {
                Log.w(TAG, "ImageReader buffer was temporarily exhausted", e)
                null
            } ?: return@setOnImageAvailableListener

            try {
                // The focus request's frame arrives before or after the still capture starts
                if (!isCapturingPhoto || isFocusFramePending) {
                    isFocusFramePending = false
                    // Closing the discarded frame returns its buffer to the reader, so later
                    // frames can still be acquired.
                    image.close()
                    return@setOnImageAvailableListener
                }

                // Millisecond precision keeps two shots in the same second from sharing a file
                // name.
                val timestamp = SimpleDateFormat(
                    "yyyyMMdd_HHmmss_SSS",
                    Locale.US
                ).format(Date())

                val fileName = "IMG_$timestamp.jpg"

                // Files go to a "Cyraro" folder under the shared Pictures directory.
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    ),
                    "Cyraro"
                )

                // The mkdirs result is not checked; a missing folder then shows up as a
                // FileOutputStream error in the catch below.
                if (!dir.exists()) dir.mkdirs()

                val file = File(dir, fileName)

                // A JPEG image has one plane whose buffer holds the whole compressed file.
                val buffer = image.planes[0].buffer

                FileOutputStream(file).use { output ->
                    val channel = output.channel
                    // FileChannel.write may write fewer bytes than remain, so the loop runs until
                    // the buffer is drained.
                    while (buffer.hasRemaining()) {
                        channel.write(buffer)
                    }
                }

                // Closed before replying so the buffer goes back to the reader ahead of
                // closeCamera.
                image.close()

                Log.d(TAG, "Photo saved: ${file.absolutePath}")

                // Dart receives the absolute path of the saved file.
                result.success(file.absolutePath)

                // Closing here ends the session, device, reader and background thread after one
                // photo.
                closeCamera()

            } catch (e: Exception) {
                // The image may already be closed if the failure came after the close above, so
                // any exception here is ignored.
                try {
                    image.close()
                } catch (_: Exception) {
                }
                Log.e(TAG, "Save image error", e)
                result.error(
                    "SAVE_IMAGE",
                    e.message ?: "Failed to save image",
                    null
                )
                closeCamera()
            }

        }, backgroundHandler)

        // A missing orientation is treated as 0 degrees.
        val sensorOrientation =
            characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

        // Maps the display's rotation constant to degrees for the formula below.
        val rotation = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        // A front camera is mirrored, so its rotation adds: sensor 270 with display 90 gives 0.
        // Otherwise adding 360 keeps the result non-negative; for example sensor 90 with display
        // 270 gives (90 - 270 + 360) % 360 = 180, and sensor 90 with display 90 gives 0.
        val jpegOrientation =
            if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
            ) {
                (sensorOrientation + rotation) % 360
            } else {
                (sensorOrientation - rotation + 360) % 360
            }

        // The session has no preview surface, only the reader, so both the focus frame and the
        // still land in the listener above.
        camera.createCaptureSession(
            listOf(imageReader.surface),
            object : CameraCaptureSession.StateCallback() {

                override fun onConfigured(session: CameraCaptureSession) {

                    // Kept in the field so closeCamera can close it.
                    this@MainActivity.captureSession = session

                    // All capture settings are passed along because the still request is built
                    // later, after focus.
                    startFastAutoFocus(
                        session = session,
                        camera = camera,
                        characteristics = characteristics,
                        quality = quality,
                        zoom = zoom,
                        flashMode = flashMode,
                        exposure = exposure,
                        jpegOrientation = jpegOrientation,
                        usesMaximumSensorMode = captureUsesMaximumSensorMode,
                        result = result
                    )
                }

                // Replies SESSION and releases the camera when the reader surface cannot be
                // configured.
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(TAG, "Capture session configure failed")
                    result.error("SESSION", "Configure failed", null)
                    closeCamera()
                }

            },
            backgroundHandler
        )
    }

    /**
     * Sends one autofocus request and calls capturePhoto once focus locks or FOCUS_TIMEOUT_MS
     * passes, whichever comes first; cameras without AUTO or CONTINUOUS_PICTURE skip straight to
     * the still.
     */
    private fun startFastAutoFocus(
        session: CameraCaptureSession,
        camera: CameraDevice,
        characteristics: CameraCharacteristics,
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        jpegOrientation: Int,
        usesMaximumSensorMode: Boolean,
        result: MethodChannel.Result
    ) {

        // Local to this call and shared by the capture callback and the timeout, both on
        // backgroundHandler.
        var focusFinished = false

        // Shared by the result callback and the timeout so whichever fires second does nothing.
        fun finishFocus() {
            // isCapturingPhoto also blocks a second capture when capturePhoto was already entered
            // another way.
            if (focusFinished || isCapturingPhoto) return
            focusFinished = true
            capturePhoto(
                session = session,
                camera = camera,
                characteristics = characteristics,
                quality = quality,
                zoom = zoom,
                flashMode = flashMode,
                exposure = exposure,
                jpegOrientation = jpegOrientation,
                usesMaximumSensorMode = usesMaximumSensorMode,
                result = result
            )
        }

        val availableModes =
            characteristics.get(
                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES
            )

        // A null mode list counts as unsupported, through the == true comparison.
        val canUseSingleAutoFocus =
            availableModes?.contains(
                CameraCharacteristics.CONTROL_AF_MODE_AUTO
            ) == true

        val canUseContinuousAutoFocus =
            availableModes?.contains(
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            ) == true

        // With no usable AF mode there is nothing to wait for, so the still is taken immediately
        // and no timeout is posted.
        if (!canUseSingleAutoFocus && !canUseContinuousAutoFocus) {
            capturePhoto(
                session = session,
                camera = camera,
                characteristics = characteristics,
                quality = quality,
                zoom = zoom,
                flashMode = flashMode,
                exposure = exposure,
                jpegOrientation = jpegOrientation,
                usesMaximumSensorMode = usesMaximumSensorMode,
                result = result
            )
            return
        }

        // Uses the preview template for the focus frame; its output goes to the reader and is
        // discarded there.
        val builder =
            camera.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW
            )

        // A request needs at least one target, and the reader is the only surface in this session.
        builder.addTarget(imageReader.surface)

        // AUTO mode with TRIGGER_START runs a single focus scan that ends in a locked state, which
        // the callback below waits for.
        if (canUseSingleAutoFocus) {
            builder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CameraCharacteristics.CONTROL_AF_MODE_AUTO
            )

            builder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraCharacteristics.CONTROL_AF_TRIGGER_START
            )
        } else {
            // Without AUTO only continuous focus is available; no trigger is sent, so the callback
            // accepts the passive focused state instead.
            builder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            )
        }

        // The pixel mode must match the maximum-resolution stream, and the key only exists from
        // Android 12 (S).
        if (usesMaximumSensorMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.set(
                CaptureRequest.SENSOR_PIXEL_MODE,
                CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION
            )
        }

        // Zoom, flash and exposure match the still request so focus and metering use the same
        // framing and settings.
        applyZoom(builder, characteristics, zoom)
        applyFlashMode(builder, characteristics, flashMode)
        applyExposure(builder, characteristics, exposure)

        // Sent once with capture, not repeated, so the callback below sees a single result.
        val afRequest = builder.build()

        val callback =
            object : CameraCaptureSession.CaptureCallback() {

                // Called once for the single focus request; if focus has not settled in that
                // result, the timeout triggers the still.
                override fun onCaptureCompleted(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {

                    val afState =
                        result.get(
                            CaptureResult.CONTROL_AF_STATE
                        )

                    // Either locked state, focused or not, ends the AUTO scan, so the photo is
                    // taken either way.
                    if (
                        afState ==
                        CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                        afState ==
                        CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                    ) {
                        finishFocus()
                    } else if (
                        afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED &&
                        !canUseSingleAutoFocus
                    ) {
                        // PASSIVE_FOCUSED is accepted only in continuous mode, because in AUTO
                        // mode the code waits for a lock state.
                        finishFocus()
                    }
                }
            }

        // The result callback runs on backgroundHandler, the same thread as the timeout, so
        // focusFinished needs no locking.
        isFocusFramePending = true
        session.capture(
            afRequest,
            callback,
            backgroundHandler
        )

        // Capture anyway if focus does not settle in time
        backgroundHandler!!.postDelayed(
            { finishFocus() },
            FOCUS_TIMEOUT_MS
        )
    }

    /**
     * Sends the actual still request; the JPEG it produces reaches the reader listener, which
     * saves it and replies to Dart.
     */
    private fun capturePhoto(
        session: CameraCaptureSession,
        camera: CameraDevice,
        characteristics: CameraCharacteristics,
        quality: Int,
        zoom: Float,
        flashMode: String,
        exposure: Float,
        jpegOrientation: Int,
        usesMaximumSensorMode: Boolean,
        result: MethodChannel.Result
    ) {

        // Guard against a second still when both the focus callback and the timeout get here.
        if (isCapturingPhoto) return
        // Set before the request is sent so the listener keeps the next image instead of
        // discarding it.
        isCapturingPhoto = true

        // STILL_CAPTURE template, unlike the preview template used for the focus frame.
        val builder =
            camera.createCaptureRequest(
                CameraDevice.TEMPLATE_STILL_CAPTURE
            )

        builder.addTarget(imageReader.surface)

        // Orientation computed in captureStillPicture from sensor and display rotation.
        builder.set(
            CaptureRequest.JPEG_ORIENTATION,
            jpegOrientation
        )

        // Clamped to the byte range JPEG_QUALITY accepts, so 0 becomes 1 and 150 becomes 100.
        builder.set(
            CaptureRequest.JPEG_QUALITY,
            quality.coerceIn(1, 100).toByte()
        )

        // The focus step's mode, so a lock from the AUTO scan holds for the still.
        builder.set(
            CaptureRequest.CONTROL_AF_MODE,
            if (characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
                    ?.contains(CameraCharacteristics.CONTROL_AF_MODE_AUTO) == true
            ) {
                CaptureRequest.CONTROL_AF_MODE_AUTO
            } else {
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            }
        )

        // The intent hint matches the STILL_CAPTURE template used above.
        builder.set(
            CaptureRequest.CONTROL_CAPTURE_INTENT,
            CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE
        )
        // Applied after the quality line above, which it keeps.
        applyHighQualityCaptureOptions(builder, characteristics)

        // Repeats the focus request's pixel mode so the still matches the maximum-resolution
        // reader size.
        if (usesMaximumSensorMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.set(
                CaptureRequest.SENSOR_PIXEL_MODE,
                CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION
            )
        }

        applyZoom(builder, characteristics, zoom)
        applyFlashMode(builder, characteristics, flashMode)
        applyExposure(builder, characteristics, exposure)

        // The shutter sound plays when the request is about to be submitted, not when the image
        // arrives.
        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)

        val stillRequest = builder.build()

        // Success is seen through the reader listener; a still the camera failed without
        // capturing never reaches it, so that failure is answered here.
        session.capture(
            stillRequest,
            object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(
                    session: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure
                ) {
                    if (failure.wasImageCaptured()) return
                    result.error("CAPTURE", "Capture failed: ${failure.reason}", null)
                    closeCamera()
                }
            },
            backgroundHandler
        )
    }

    /**
     * Returns the largest JPEG size and whether it comes from the maximum-resolution map; it tries
     * that map (Android 12+), then high-resolution sizes, then regular sizes, then a fixed
     * 4000x3000 default.
     */
    private fun selectBestJpegSize(
        characteristics: CameraCharacteristics
    ): Pair<Size, Boolean> {
        // The maximum-resolution stream map exists only from Android 12 (S).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A missing map or size list becomes an empty list, so maxByOrNull returns null and
            // the next source is tried.
            val maximumResolutionSizes = characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION)
                ?.getOutputSizes(ImageFormat.JPEG)
                ?.toList()
                .orEmpty()

            val largestMaximumResolutionSize =
                maximumResolutionSizes.maxByOrNull {
                    // Sizes are ranked by pixel count, so 4000x3000 (12,000,000) beats 4608x2592
                    // (11,943,936) even though it is narrower.
                    it.width.toLong() * it.height.toLong()
                }

            if (largestMaximumResolutionSize != null) {
                Log.d(
                    TAG,
                    "Maximum-resolution JPEG size = " +
                        "${largestMaximumResolutionSize.width} x " +
                        "${largestMaximumResolutionSize.height}"
                )
                // The true flag tells callers to request the maximum-resolution pixel mode.
                return largestMaximumResolutionSize to true
            }
        }

        // Standard stream map, used on older Android versions or when no maximum-resolution size
        // was found.
        val map = characteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        )

        // Empty when the camera lists no high-resolution JPEG sizes or no map at all.
        val highResolutionSizes = map
            ?.getHighResolutionOutputSizes(ImageFormat.JPEG)
            ?.toList()
            .orEmpty()

        val regularSizes = map
            ?.getOutputSizes(ImageFormat.JPEG)
            ?.toList()
            .orEmpty()

        val largestHighResolutionSize =
            highResolutionSizes.maxByOrNull {
                it.width.toLong() * it.height.toLong()
            }

        if (largestHighResolutionSize != null) {
            Log.d(
                TAG,
                "High-resolution JPEG size = " +
                    "${largestHighResolutionSize.width} x ${largestHighResolutionSize.height}"
            )
            // High-resolution sizes are produced in the default pixel mode, so the flag is false.
            return largestHighResolutionSize to false
        }

        // The fixed default is returned only when the map lists no JPEG sizes at all.
        val size = regularSizes
            .maxByOrNull {
                it.width.toLong() * it.height.toLong()
            }
            ?: Size(4000, 3000)

        Log.d(
            TAG,
            "Regular JPEG size = ${size.width} x ${size.height}"
        )

        return size to false
    }

    /**
     * Same size as selectBestJpegSize without the pixel-mode flag.
     */
    private fun selectJpegSize(
        characteristics: CameraCharacteristics
    ): Size {
        return selectBestJpegSize(characteristics).first
    }

    /**
     * Orientation-independent: long side over short side, so 3000x4000 and 4000x3000 both give
     * 1.333.
     */
    private fun isFourThree(size: Size): Boolean {
        val ratio = max(size.width, size.height).toDouble() /
            min(size.width, size.height).toDouble()

        // Tolerance of 0.01 around 1.3333; 4032x3024 gives exactly 1.3333 and passes, while
        // 1920x1080 gives 1.7778 and fails.
        return abs(ratio - 4.0 / 3.0) < 0.01
    }

    /**
     * Turns on the highest-quality processing modes the camera lists, setting each mode only when
     * the matching characteristics array contains it.
     */
    private fun applyHighQualityCaptureOptions(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics
    ) {
        // AUTO control mode lets the AE, AF and AWB settings in this request take effect.
        requestBuilder.set(
            CaptureRequest.CONTROL_MODE,
            CameraMetadata.CONTROL_MODE_AUTO
        )
        // Main image quality is set to the maximum of 100 only when the request has none; the
        // thumbnail quality always is.
        if (requestBuilder.get(CaptureRequest.JPEG_QUALITY) == null) {
            requestBuilder.set(CaptureRequest.JPEG_QUALITY, 100.toByte())
        }
        requestBuilder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, 100.toByte())

        val noiseReductionModes =
            characteristics.get(
                CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES
            )
        // Each block below follows the same pattern: read the advertised modes and set the
        // HIGH_QUALITY value only when it is listed.
        if (supportsMode(
                noiseReductionModes,
                CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
            )
        ) {
            requestBuilder.set(
                CaptureRequest.NOISE_REDUCTION_MODE,
                CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY
            )
        }

        val edgeModes =
            characteristics.get(
                CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES
            )
        if (supportsMode(edgeModes, CaptureRequest.EDGE_MODE_HIGH_QUALITY)) {
            requestBuilder.set(
                CaptureRequest.EDGE_MODE,
                CaptureRequest.EDGE_MODE_HIGH_QUALITY
            )
        }

        val aberrationModes =
            characteristics.get(
                CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES
            )
        if (supportsMode(
                aberrationModes,
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY
            )
        ) {
            requestBuilder.set(
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY
            )
        }

        val hotPixelModes =
            characteristics.get(
                CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES
            )
        if (supportsMode(hotPixelModes, CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY)) {
            requestBuilder.set(
                CaptureRequest.HOT_PIXEL_MODE,
                CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY
            )
        }

        val shadingModes =
            characteristics.get(
                CameraCharacteristics.SHADING_AVAILABLE_MODES
            )
        if (supportsMode(shadingModes, CaptureRequest.SHADING_MODE_HIGH_QUALITY)) {
            requestBuilder.set(
                CaptureRequest.SHADING_MODE,
                CaptureRequest.SHADING_MODE_HIGH_QUALITY
            )
        }

        val toneMapModes =
            characteristics.get(
                CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES
            )
        if (supportsMode(toneMapModes, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY)) {
            requestBuilder.set(
                CaptureRequest.TONEMAP_MODE,
                CaptureRequest.TONEMAP_MODE_HIGH_QUALITY
            )
        }

        // Distortion correction keys exist only from Android 9 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val distortionModes =
                characteristics.get(
                    CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES
                )
            if (supportsMode(
                    distortionModes,
                    CaptureRequest.DISTORTION_CORRECTION_MODE_HIGH_QUALITY
                )
            ) {
                requestBuilder.set(
                    CaptureRequest.DISTORTION_CORRECTION_MODE,
                    CaptureRequest.DISTORTION_CORRECTION_MODE_HIGH_QUALITY
                )
            }
        }

        // Optical stabilization is turned on only for lenses that list it.
        val opticalStabilizationModes =
            characteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION
            )
        if (supportsMode(
                opticalStabilizationModes,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
            )
        ) {
            requestBuilder.set(
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON
            )
        }

        // Zero shutter lag is turned off on Android 8 (O) and later, where the key exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestBuilder.set(CaptureRequest.CONTROL_ENABLE_ZSL, false)
        }
    }

    /**
     * A null array, meaning the camera does not report the key, counts as unsupported.
     */
    private fun supportsMode(modes: IntArray?, mode: Int): Boolean {
        return modes?.contains(mode) == true
    }

    /**
     * Converts an EV value into a compensation index; for example exposure 1.0 with step 1/6 gives
     * round(6.0) = 6, and exposure -5.0 with range [-12, 12] gives -30, which is clamped to -12.
     */
    private fun applyExposure(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics,
        exposure: Float
    ) {
        val range = characteristics.get(
            CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE
        )
        val step = characteristics.get(
            CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP
        )

        // Cameras that report no range or step get no compensation value at all.
        if (range == null || step == null) return

        // step is a Rational, so floatValue turns 1/3 into 0.333 before dividing.
        val desiredIndex = (exposure / step.toFloat()).roundToInt()
        val index = desiredIndex.coerceIn(range.lower, range.upper)

        requestBuilder.set(
            CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
            index
        )
    }

    /**
     * Maps the Dart flash string to AE and flash modes; unknown strings and cameras without a
     * flash both end up with flash off.
     */
    private fun applyFlashMode(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics,
        flashMode: String
    ) {
        // A missing FLASH_INFO_AVAILABLE counts as no flash.
        val hasFlash =
            characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        // Lower-cased with a fixed locale, so "Auto" and "AUTO" both match "auto".
        val mode = flashMode.lowercase(Locale.US)

        // Also covers "off", so the when below handles only flash-capable cameras.
        if (!hasFlash || mode == "off") {
            requestBuilder.set(
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON
            )
            requestBuilder.set(
                CaptureRequest.FLASH_MODE,
                CaptureRequest.FLASH_MODE_OFF
            )
            return
        }

        // In the auto and always flash AE modes the AE routine fires the flash itself, so
        // FLASH_MODE stays OFF in those branches.
        when (mode) {
            "auto" -> {
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                )
                requestBuilder.set(
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_OFF
                )
            }

            "always" -> {
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                )
                requestBuilder.set(
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_OFF
                )
            }

            "torch" -> {
                // Torch keeps ordinary auto-exposure and turns the flash on continuously through
                // FLASH_MODE.
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON
                )
                requestBuilder.set(
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_TORCH
                )
            }

            else -> {
                // Any unrecognized value falls back to the same settings as "off".
                requestBuilder.set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON
                )
                requestBuilder.set(
                    CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_OFF
                )
            }
        }
    }

    /**
     * Applies zoom through the zoom ratio key when available (Android 11+); otherwise it sets a
     * centered crop region of the active sensor array.
     */
    private fun applyZoom(
        requestBuilder: CaptureRequest.Builder,
        characteristics: CameraCharacteristics,
        zoom: Float
    ) {

        // Values below 1, including 0 and negatives, are raised to 1, so zooming out past 1x is
        // never requested.
        val safeZoom =
            zoom.coerceAtLeast(1f)

        // CONTROL_ZOOM_RATIO exists only from Android 11 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            val zoomRange =
                characteristics.get(
                    CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE
                )

            if (zoomRange != null) {

                // Clamped to the camera's advertised ratio range; for a range of 0.6 to 10, a
                // request of 15 becomes 10.
                requestBuilder.set(
                    CaptureRequest.CONTROL_ZOOM_RATIO,
                    safeZoom.coerceIn(
                        zoomRange.lower,
                        zoomRange.upper
                    )
                )

                return
            }
        }

        // Older devices: emulate zoom with a centered crop of the active array
        val activeArray =
            characteristics.get(
                CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
            ) ?: return

        // Without a reported maximum the requested zoom itself becomes the upper bound, so it
        // passes through the clamp unchanged.
        val maxZoom =
            characteristics.get(
                CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM
            ) ?: safeZoom

        // Clamping to at least 1 keeps the crop no larger than the active array.
        val actualZoom =
            safeZoom.coerceIn(1f, maxZoom)

        // For a 4000x3000 array at 2x zoom the crop is 2000x1500.
        val cropWidth =
            (activeArray.width() / actualZoom)
                .roundToInt()

        val cropHeight =
            (activeArray.height() / actualZoom)
                .roundToInt()

        // Centering the crop: in the 2x example left = 0 + (4000 - 2000) / 2 = 1000 and top = 750,
        // giving Rect(1000, 750, 3000, 2250).
        val left =
            activeArray.left +
                    ((activeArray.width() - cropWidth) / 2)

        val top =
            activeArray.top +
                    ((activeArray.height() - cropHeight) / 2)

        val cropRegion =
            Rect(
                left,
                top,
                left + cropWidth,
                top + cropHeight
            )

        // The crop is in active-array coordinates, which is why the array's own left and top
        // offsets are added above.
        requestBuilder.set(
            CaptureRequest.SCALER_CROP_REGION,
            cropRegion
        )

        Log.d(
            TAG,
            "Zoom=$actualZoom crop=$cropRegion"
        )
    }

    /**
     * Starts the camera thread unless one is already running; a thread ended by closeCamera is
     * replaced with a new one.
     */
    private fun startBackgroundThread() {

        // After quitSafely the old thread stops once its queue is drained and is no longer alive,
        // so the next capture creates a fresh thread and handler.
        if (backgroundThread?.isAlive == true) return

        backgroundThread =
            HandlerThread("CameraThread")

        backgroundThread?.start()

        // The handler is bound to the new thread's looper, so posts from openCamera and the
        // listeners run there.
        backgroundHandler =
            Handler(
                backgroundThread!!.looper
            )
    }

    /**
     * Releases the session, device, reader and thread, ignoring any exception from each close so
     * one failure does not stop the rest.
     */
    private fun closeCamera() {
        try {
            captureSession?.close()
        } catch (_: Exception) {
        }

        // Nulled so a later capture does not reuse a closed session.
        captureSession = null

        try {
            cameraDevice?.close()
        } catch (_: Exception) {
        }

        cameraDevice = null

        try {
            // The reader is lateinit and exists only after captureStillPicture has run, so it is
            // closed only when initialized.
            if (::imageReader.isInitialized) {
                imageReader.close()
            }
        } catch (_: Exception) {
        }

        try {
            // quitSafely lets messages already queued, such as a pending focus timeout, run before
            // the looper stops; backgroundHandler still points at this thread until
            // startBackgroundThread replaces it.
            backgroundThread?.quitSafely()
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * How long startFastAutoFocus waits for a focus result before it takes the still anyway.
         */
        private const val FOCUS_TIMEOUT_MS = 700L
        private const val TAG = "CYRARO_CAMERA"
    }
}

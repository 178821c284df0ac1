/*
 * Stands in for the camera device under Robolectric: shadows that answer a capture session's
 * requests with results built from each request, put real JPEG bytes into ImageReader targets,
 * refuse a session whose still size the sensor can't stream, and leave a stopped MediaRecorder's
 * file. Registered through robolectric.properties.
 */
package camerastandin

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer

private const val FRAME_MS = 33L

private fun characteristicsOf(cameraId: String): CameraCharacteristics {
    val manager = RuntimeEnvironment.getApplication()
        .getSystemService(android.content.Context.CAMERA_SERVICE) as CameraManager
    return manager.getCameraCharacteristics(cameraId)
}

/** The ImageReader behind one of its surfaces, or null for any other surface. */
private fun readerOf(surface: Surface): ImageReader? {
    if (surface.javaClass.name != "org.robolectric.shadows.ShadowImageReader\$FakeSurface") return null
    return ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(surface, "this$0"), "imageReader")
}

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class ShadowCameraDeviceStandIn : ShadowCameraDeviceImpl() {
    @field:RealObject private lateinit var device: Any

    /** A still size outside the regular JPEG sizes needs an ultra-high-resolution sensor. */
    @Implementation
    override fun createCaptureSession(
        outputs: List<Surface>,
        callback: CameraCaptureSession.StateCallback,
        handler: Handler?,
    ) {
        val characteristics = characteristicsOf(ReflectionHelpers.getField(device, "mCameraId"))
        val regular = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(android.graphics.ImageFormat.JPEG).orEmpty()
        val ultraHigh = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            ?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR) == true
        val unstreamable = outputs.mapNotNull { readerOf(it) }
            .any { Size(it.width, it.height) !in regular }
        if (unstreamable && !ultraHigh) {
            val session = ReflectionHelpers.callInstanceMethod<CameraCaptureSession>(
                ShadowCameraDeviceImpl::class.java,
                this,
                "createCameraCaptureSession",
                ReflectionHelpers.ClassParameter.from(CameraCaptureSession.StateCallback::class.java, callback),
            )
            (handler ?: Handler(Looper.getMainLooper())).post { callback.onConfigureFailed(session) }
            return
        }
        super.createCaptureSession(outputs, callback, handler)
    }
}

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class ShadowCaptureSessionStandIn : ShadowCameraCaptureSessionImpl() {
    @field:RealObject private lateinit var session: CameraCaptureSession
    private var repeatingGeneration = 0
    private var closed = false
    private var sequence = 0
    private var frameNumber = 0L

    @Implementation
    override fun capture(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler?,
    ): Int {
        CameraStandIn.lastCapture = request
        // Each capture yields one frame, posted to the handler; only closing the session stops it,
        // so a capture already posted still runs after abortCaptures.
        handlerFor(handler).post { if (!closed) frame(request, callback) }
        return ++sequence
    }

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler?,
    ): Int {
        val generation = ++repeatingGeneration
        CameraStandIn.repeatingRequest = request
        val target = handlerFor(handler)
        target.post(object : Runnable {
            override fun run() {
                if (closed || generation != repeatingGeneration) return
                frame(request, callback)
                target.postDelayed(this, FRAME_MS)
            }
        })
        return ++sequence
    }

    @Implementation
    protected fun stopRepeating() {
        repeatingGeneration++
    }

    @Implementation
    protected fun abortCaptures() {
        // This only ends the repeating loop, whereas camera2's abortCaptures also discards pending
        // and in-progress single captures.
        repeatingGeneration++
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    /**
     * With no handler this falls back to the caller's looper and then to the main looper, whereas
     * camera2 throws IllegalArgumentException when a callback comes without a handler on a thread
     * that has no looper.
     */
    private fun handlerFor(handler: Handler?) = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())

    private fun frame(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?) {
        val number = frameNumber++
        val timestamp = System.nanoTime()
        callback?.onCaptureStarted(session, request, timestamp, number)
        for (surface in request.targets) {
            val reader = readerOf(surface) ?: continue
            val quality = request.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 95
            synchronized(CameraStandIn.pendingJpegs) {
                CameraStandIn.pendingJpegs.getOrPut(reader) { ArrayDeque() }
                    .addLast(CameraStandIn.jpegOf(reader.width, reader.height, quality))
            }
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
        callback?.onCaptureCompleted(session, request, resultOf(request))
    }

    /** What the camera reports for a request: its own settings, and focus and exposure as run. */
    private fun resultOf(request: CaptureRequest) = ShadowTotalCaptureResult.newTotalCaptureResult().also { result ->
        val shadow = Shadow.extract<ShadowCaptureResult>(result)
        val afMode = request.get(CaptureRequest.CONTROL_AF_MODE) ?: CameraMetadata.CONTROL_AF_MODE_OFF
        val triggered = request.get(CaptureRequest.CONTROL_AF_TRIGGER) == CameraMetadata.CONTROL_AF_TRIGGER_START
        val continuous = afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE ||
            afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO
        val afState = when {
            afMode == CameraMetadata.CONTROL_AF_MODE_OFF -> CameraMetadata.CONTROL_AF_STATE_INACTIVE
            triggered && CameraStandIn.focusScanning -> CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN
            triggered && (afMode == CameraMetadata.CONTROL_AF_MODE_AUTO || continuous) ->
                if (CameraStandIn.lensCanFocus) {
                    CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
                } else {
                    CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                }
            continuous -> CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED
            else -> CameraMetadata.CONTROL_AF_STATE_INACTIVE
        }
        shadow.set(CaptureResult.CONTROL_AF_MODE, afMode)
        shadow.set(CaptureResult.CONTROL_AF_STATE, afState)
        // With auto exposure the sensor picks its own values: 1/60 s, ISO 100 shifted by the
        // compensation in stops.
        val auto = request.get(CaptureRequest.CONTROL_AE_MODE) != CameraMetadata.CONTROL_AE_MODE_OFF
        val compensation = request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION) ?: 0
        val autoIso = (100 * Math.pow(2.0, compensation / 6.0)).toInt()
        val iso = request.get(CaptureRequest.SENSOR_SENSITIVITY)?.takeUnless { auto } ?: autoIso
        // Auto exposure always reports a fixed 1/60 s and ISO 100 scaled by the compensation (+6
        // steps gives 100 × 2^(6/6) = 200), whereas a real camera reports the values its auto
        // exposure chose.
        val exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME)?.takeUnless { auto } ?: 16_666_666L
        shadow.set(CaptureResult.SENSOR_SENSITIVITY, iso)
        shadow.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposure)
        request.get(CaptureRequest.CONTROL_AE_MODE)?.let { shadow.set(CaptureResult.CONTROL_AE_MODE, it) }
        request.get(CaptureRequest.FLASH_MODE)?.let { shadow.set(CaptureResult.FLASH_MODE, it) }
        request.get(CaptureRequest.CONTROL_ZOOM_RATIO)?.let { shadow.set(CaptureResult.CONTROL_ZOOM_RATIO, it) }
        request.get(CaptureRequest.SCALER_CROP_REGION)?.let { shadow.set(CaptureResult.SCALER_CROP_REGION, it) }
        request.get(CaptureRequest.LENS_APERTURE)?.let { shadow.set(CaptureResult.LENS_APERTURE, it) }
        request.get(CaptureRequest.CONTROL_AWB_MODE)?.let { shadow.set(CaptureResult.CONTROL_AWB_MODE, it) }
    }
}

@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class ShadowSurfaceImageStandIn : ShadowImageReader.ShadowSurfaceImage() {
    @field:RealObject private lateinit var image: Any
    private var jpeg: ByteArray? = null

    /** Called once as the reader hands out this image: it takes the next JPEG the camera put there. */
    override fun setTimeStamp(timestamp: Long) {
        super.setTimeStamp(timestamp)
        val reader = ReflectionHelpers.getField<Any>(image, "this$0")
        jpeg = synchronized(CameraStandIn.pendingJpegs) { CameraStandIn.pendingJpegs[reader]?.removeFirstOrNull() }
    }

    /** One plane holding this image's JPEG. */
    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, format: Int, usage: Long): Any {
        val bytes = jpeg ?: ByteArray(0)
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val constructor = planeClass.declaredConstructors.single { it.parameterCount == 4 }
        constructor.isAccessible = true
        val planes = java.lang.reflect.Array.newInstance(planeClass, 1)
        java.lang.reflect.Array.set(planes, 0, constructor.newInstance(image, bytes.size, 1, ByteBuffer.wrap(bytes)))
        return planes
    }
}

@Implements(MediaRecorder::class)
class ShadowMediaRecorderStandIn : ShadowMediaRecorder() {
    @field:RealObject private lateinit var recorder: MediaRecorder

    /** Stopping leaves the recording at the output path, written from the recorder's settings. */
    @Implementation
    override fun stop() {
        super.stop()
        // The file is written only at stop, and only when an output path was set, from bytes made
        // out of the recorder's settings; a real MediaRecorder writes encoded video while it
        // records.
        outputPath?.let { path ->
            File(path).writeBytes(
                CameraStandIn.videoBytes(recorder, videoWidth, videoHeight, videoFrameRate, videoEncodingBitRate),
            )
        }
    }
}

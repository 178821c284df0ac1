/*
 * Stands in for the camera device under Robolectric: installs a back and a front camera with
 * plain characteristics and answers what the app asks of them. Sessions report results built
 * from each request, ImageReader targets receive real JPEG bytes of the reader's size, and a
 * stopped MediaRecorder leaves its output file. Registered through robolectric.properties.
 */
package camerastandin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.MediaRecorder
import android.util.Range
import android.util.Rational
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayOutputStream

private const val HAL_PIXEL_FORMAT_BLOB = 0x21

object CameraStandIn {
    /** Sizes of the back camera: JPEG, preview (SurfaceTexture) and video (MediaRecorder). */
    val jpegSizes = listOf(Size(4000, 3000), Size(4000, 2250), Size(1920, 1080), Size(640, 480))
    val previewSizes = listOf(Size(1920, 1080), Size(1440, 1080), Size(1280, 960), Size(640, 480))
    val videoSizes = listOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720))

    /** False makes a triggered focus scan end unfocused. */
    @JvmStatic var lensCanFocus = true

    /** True keeps a triggered focus scan running, so no result reports a lock. */
    @JvmStatic var focusScanning = false

    /** The request the camera is currently repeating, as a device's frames would show it. */
    @JvmStatic @Volatile var repeatingRequest: android.hardware.camera2.CaptureRequest? = null

    /** The last single request a session was asked to capture. */
    @JvmStatic @Volatile var lastCapture: android.hardware.camera2.CaptureRequest? = null

    /** The JPEG bytes still waiting in each reader, in arrival order. */
    internal val pendingJpegs = HashMap<Any, ArrayDeque<ByteArray>>()

    /** Adds back camera "0" and front camera "1" with the characteristics the app reads. */
    fun install(context: Context) {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(manager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90))
        shadowOf(manager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270))
    }

    fun streamMap(jpeg: List<Size>, preview: List<Size>, video: List<Size>): StreamConfigurationMap {
        val builder = StreamConfigurationMapBuilder.newBuilder()
        // JPEG streams are listed under the HAL's blob format, which the map reports as JPEG.
        jpeg.forEach { builder.addOutputSize(HAL_PIXEL_FORMAT_BLOB, it) }
        (preview + video).distinct().forEach { builder.addOutputSize(it) }
        return builder.build()
    }

    fun characteristics(facing: Int, orientation: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        shadow.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            streamMap(jpegSizes, previewSizes, videoSizes),
        )
        shadow.set(
            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            intArrayOf(
                CameraMetadata.CONTROL_AF_MODE_OFF,
                CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            ),
        )
        shadow.set(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
            intArrayOf(
                CameraMetadata.CONTROL_AE_MODE_OFF,
                CameraMetadata.CONTROL_AE_MODE_ON,
                CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH,
                CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
            ),
        )
        shadow.set(
            CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
            intArrayOf(
                CameraMetadata.CONTROL_AWB_MODE_OFF,
                CameraMetadata.CONTROL_AWB_MODE_AUTO,
                CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT,
                CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT,
                CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
                CameraMetadata.CONTROL_AWB_MODE_SHADE,
            ),
        )
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
        shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 3200))
        shadow.set(
            CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE,
            Range(100_000L, 500_000_000L),
        )
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(1.8f, 2.8f, 4f))
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK)
        shadow.set(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
            ),
        )
        shadow.set(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            arrayOf(Range(15, 30), Range(30, 30)),
        )
        return characteristics
    }

    /** A real JPEG of the given size, as the sensor would deliver a still. */
    fun jpegOf(width: Int, height: Int, quality: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        bitmap.recycle()
        return out.toByteArray()
    }

    /** What a MediaRecorder leaves at its output path: an MP4 file-type box, then its settings. */
    fun videoBytes(recorder: MediaRecorder, width: Int, height: Int, frameRate: Int, bitRate: Int): ByteArray {
        val settings = "video ${width}x$height ${frameRate}fps ${bitRate}bps".toByteArray()
        val out = ByteArrayOutputStream()
        fun box(type: String, body: ByteArray) {
            val size = 8 + body.size
            out.write(byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()))
            out.write(type.toByteArray())
            out.write(body)
        }
        box("ftyp", "isom\u0000\u0000\u0002\u0000isommp41".toByteArray())
        box("free", settings)
        return out.toByteArray()
    }

    /** What a renderer does with a new texture: a buffer the preview can draw into. */
    fun surfaceTexture(): SurfaceTexture = SurfaceTexture(0)
}

/*
 * Checks the preview view's setting rules one case at a time. Each case builds a capture request
 * from the view's open camera device and one apply method, or it calls a private rule by
 * reflection. These run against either the back camera's real characteristics or hand-made ones
 * that hold only the keys a case needs, so every other key reads as null and the fallbacks get
 * exercised. A few tests instead run a whole takePicture call and check its reply, its error code
 * or the files it leaves.
 */
package com.cyraro.cyraro

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Environment
import android.util.Range
import android.util.Size
import android.view.Surface
import camerastandin.CameraStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit makes a new RulesTest for each test, so each test gets its own activity.
     */
    private val dart = DartSide()
    /**
     * The view is lazy: tests that never touch it run takePicture with no preview view, while just
     * reading it (as in `view` alone on a line) creates one.
     */
    private val view: NativeCameraPreviewView by lazy {
        dart.createView(null)
        dart.view as NativeCameraPreviewView
    }
    private val back: CameraCharacteristics get() = view.characteristics!!
    private val front = CameraStandIn.characteristics(CameraMetadata.LENS_FACING_FRONT, 270)

    /**
     * Starts from the device's TEMPLATE_PREVIEW defaults, so only what the apply step writes
     * differs between cases.
     */
    private fun request(apply: (CaptureRequest.Builder) -> Unit): CaptureRequest =
        ReflectionHelpers.getField<CameraDevice>(view, "cameraDevice")
            .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).also(apply).build()

    private fun characteristics(vararg entries: Pair<CameraCharacteristics.Key<*>, Any>) =
        ShadowCameraCharacteristics.newCameraCharacteristics().also { c ->
            @Suppress("UNCHECKED_CAST") entries.forEach { (key, value) -> shadowOf(c).set(key as CameraCharacteristics.Key<Any>, value) }
        }

    private fun sizes(video: List<Size> = emptyList(), preview: List<Size> = emptyList()) = characteristics(
        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP to CameraStandIn.streamMap(emptyList(), preview, video),
    )

    /**
     * This takes the first declared method with that name, so an overloaded name would pick
     * whichever one reflection lists first.
     */
    private fun rule(name: String, vararg args: Any): Any? =
        view.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(view, *args)

    /** Makes back camera "0" offer a maximum-resolution JPEG its sensor can't stream. */
    private fun backCameraWithMaximumResolutionMap() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        val characteristics = CameraStandIn.characteristics(CameraMetadata.LENS_FACING_BACK, 90)
        shadowOf(characteristics).set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP_MAXIMUM_RESOLUTION,
            CameraStandIn.streamMap(listOf(Size(4608, 3456)), emptyList(), emptyList()),
        )
        // The camera is removed and added again under the same id, so the manager hands out the
        // new characteristics.
        shadowOf(manager).removeCamera("0")
        shadowOf(manager).addCamera("0", characteristics)
    }

    @Test
    fun exposureRoundsToStepsAndClampsToRange() {
        val steps = listOf(0.26f, 5f, -5f).map { ev ->
            request { view.applyExposure(it, back, ev) }.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)
        }
        // One step is 1/6 EV: 0.26 × 6 = 1.56 rounds to 2, and ±5 EV is clamped to ±2 EV, which is
        // ±12 steps.
        assertEquals(listOf(2, 12, -12), steps)
    }

    @Test
    fun zoomUsesRatioRangeOrCropsActiveArray() {
        // The ratio is clamped to the back camera's range, 10 down to 8 and 0.5 up to 1.
        assertEquals(8f, request { view.applyZoom(it, back, 10f) }.get(CaptureRequest.CONTROL_ZOOM_RATIO))
        assertEquals(1f, request { view.applyZoom(it, back, 0.5f) }.get(CaptureRequest.CONTROL_ZOOM_RATIO))
        val noRatio = characteristics(
            CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE to Rect(0, 0, 4000, 3000),
            CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM to 4f,
        )
        val crop = { zoom: Float -> request { view.applyZoom(it, noRatio, zoom) }.get(CaptureRequest.SCALER_CROP_REGION) }
        // With no ratio key the view crops the active array around its centre: at zoom 2, 4000 ×
        // 3000 becomes 2000 × 1500 starting at (1000, 750).
        assertEquals(Rect(1000, 750, 3000, 2250), crop(2f))
        // Zoom 10 is held at the maximum digital zoom of 4, which gives a 1000 × 750 crop starting
        // at (1500, 1125).
        assertEquals(Rect(1500, 1125, 2500, 1875), crop(10f))
    }

    @Test
    fun flashDiffersBetweenPreviewAndCapture() {
        fun modes(characteristics: CameraCharacteristics, mode: String, repeat: Boolean) =
            request { view.applyFlashMode(it, characteristics, mode, repeat) }
                .let { it.get(CaptureRequest.CONTROL_AE_MODE) to it.get(CaptureRequest.FLASH_MODE) }
        val on = CaptureRequest.CONTROL_AE_MODE_ON
        val off = CaptureRequest.FLASH_MODE_OFF
        // In the repeating preview, auto and always flash leave the flash off; only a still uses
        // them.
        assertEquals(on to off, modes(back, "auto", true))
        // The uppercase "AUTO" gives the same result as "auto", so mode names are matched without
        // regard to case.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH to off, modes(back, "AUTO", false))
        assertEquals(on to off, modes(back, "always", true))
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH to off, modes(back, "always", false))
        assertEquals(on to CaptureRequest.FLASH_MODE_TORCH, modes(back, "torch", true))
        assertEquals(on to off, modes(back, "off", false))
        // Asking for torch on the front characteristics leaves the flash off.
        assertEquals(on to off, modes(front, "torch", false))
    }

    @Test
    fun manualControlsClampPickNearestApertureAndMapWhiteBalance() {
        fun settings(whiteBalance: String, iso: Int? = 100_000, shutterNs: Long? = 1) =
            view.updateSettings(1f, 0f, "off", iso, shutterNs, 2.0f, whiteBalance, manualControlsConfigured = true)
        settings("kelvin:5000")
        val manual = request { view.applyManualControls(it, back) }
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, manual.get(CaptureRequest.CONTROL_AE_MODE))
        // ISO is clamped to 3200, the same maximum that getExposureRange reports.
        assertEquals(3200, manual.get(CaptureRequest.SENSOR_SENSITIVITY))
        // A shutter of 1 ns is raised to the back camera's shortest exposure of 100,000 ns.
        assertEquals(100_000L, manual.get(CaptureRequest.SENSOR_EXPOSURE_TIME))
        // 2.0 is nearer to 1.8 (0.2 away) than to 2.8 (0.8 away).
        assertEquals(1.8f, manual.get(CaptureRequest.LENS_APERTURE))
        // The back camera offers named white-balance modes, so kelvin:5000 becomes daylight.
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, manual.get(CaptureRequest.CONTROL_AWB_MODE))

        val plain = characteristics(
            CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES to intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO),
        )
        // plain has no manual-sensor keys and offers AUTO as its only white balance, so ISO and
        // shutter are dropped and auto exposure stays on.
        val fallback = request { view.applyManualControls(it, plain) }
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, fallback.get(CaptureRequest.CONTROL_AE_MODE))
        assertNull(fallback.get(CaptureRequest.SENSOR_SENSITIVITY))
        // Kelvin is instead applied by turning AWB off and setting colour gains, with red below 1
        // and blue above 1 for 5000 K.
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, fallback.get(CaptureRequest.CONTROL_AWB_MODE))
        val gains = fallback.get(CaptureRequest.COLOR_CORRECTION_GAINS)!!
        assertEquals(0.89f, gains.red, 0.01f)
        assertEquals(1.11f, gains.blue, 0.01f)

        settings("cloudy", iso = null, shutterNs = null)
        val named = request { view.applyManualControls(it, back) }
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, named.get(CaptureRequest.CONTROL_AWB_MODE))
        // With iso and shutterNs null, no manual sensitivity is written even on the back camera.
        assertNull(named.get(CaptureRequest.SENSOR_SENSITIVITY))
        settings("shade")
        assertEquals(
            CaptureRequest.CONTROL_AWB_MODE_AUTO,
            request { view.applyManualControls(it, plain) }.get(CaptureRequest.CONTROL_AWB_MODE),
        )
    }

    @Test
    fun previewAndVideoSizesFrameRateAndBitrate() {
        val photo = Size(4000, 3000)
        val bounded = sizes(preview = CameraStandIn.previewSizes + Size(2560, 1920))
        // 2560 by 1920 is 4:3 like the photo but is passed over for 1440 by 1080, so a preview
        // size is capped below the largest 4:3 size offered.
        assertEquals(Size(1440, 1080), rule("selectPreviewSize", bounded, photo))
        // When no size has the photo's 4:3 shape, 1920 by 1080 is taken.
        assertEquals(Size(1920, 1080), rule("selectPreviewSize", sizes(preview = listOf(Size(1280, 720), Size(1920, 1080))), photo))
        val video = sizes(video = listOf(Size(4000, 3000), Size(3840, 2160), Size(1920, 1080)))
        // 3840 by 2160 wins over the larger 4:3 size of 4000 by 3000.
        assertEquals(Size(3840, 2160), rule("selectBestVideoSize", video))
        // A lone 4096 by 2304 is taken when nothing else is offered.
        assertEquals(Size(4096, 2304), rule("selectBestVideoSize", sizes(video = listOf(Size(4096, 2304)))))

        fun rate(vararg ranges: Range<Int>) =
            rule("selectVideoFrameRate", characteristics(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES to ranges))
        assertEquals(30, rate(Range(15, 30)))
        // A fixed 24 to 24 range beside 15 to 24 still yields 24, and 15 to 30 yields 30.
        assertEquals(24, rate(Range(15, 24), Range(24, 24)))
        // Only 60 to 120 is offered, and this gives 60.
        assertEquals(60, rate(Range(60, 120)))
        val bitrates = listOf(Size(3840, 2160), Size(1280, 720), Size(7680, 4320)).map { rule("calculateVideoBitrate", it) }
        // The bitrate is six times the pixel count, held between 8 and 60 million: 3840 × 2160 × 6
        // = 49,766,400, 720p gives 5,529,600 and is raised to 8 million, and 8K is lowered to 60
        // million.
        assertEquals(listOf(49_766_400, 8_000_000, 60_000_000), bitrates)
    }

    @Test
    fun orientationsFollowDisplayRotationAndFacing() {
        val display = shadowOf(dart.activity.windowManager.defaultDisplay)
        val rotations = listOf(Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270)
        fun orientations(name: String, characteristics: CameraCharacteristics) =
            rotations.map { display.setRotation(it); rule(name, characteristics) }
        // The back sensor is at 90 and the display rotation is subtracted: (90 − 180 + 360) % 360
        // = 270.
        assertEquals(listOf(90, 0, 270, 180), orientations("getJpegOrientation", back))
        assertEquals(listOf(90, 0, 270, 180), orientations("getVideoOrientation", back))
        // The front sensor is at 270 and stills subtract the rotation as well: 270 − 90 = 180.
        assertEquals(listOf(270, 180, 90, 0), orientations("getJpegOrientation", front))
        // Front video adds the rotation instead: (270 + 90) % 360 = 0.
        assertEquals(listOf(270, 0, 90, 180), orientations("getVideoOrientation", front))
    }

    @Test
    fun autofocusModeFallsBackInOrder() {
        fun af(vararg modes: Int) =
            view.chooseAfMode(characteristics(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES to modes), CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, view.chooseAfMode(back, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
        assertEquals(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, af(CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_AUTO))
        assertEquals(CameraMetadata.CONTROL_AF_MODE_AUTO, af(CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_OFF))
        // With no listed AF modes, focus falls back to OFF.
        assertEquals(CameraMetadata.CONTROL_AF_MODE_OFF, af())
    }

    @Test
    fun fastAutofocusCapturesOnAnyLockOrAfterTimeout() {
        view
        // lensCanFocus = false makes the trigger end in NOT_FOCUSED_LOCKED, and that still counts
        // as a lock, so the picture is taken.
        CameraStandIn.lensCanFocus = false
        try {
            assertEquals(true, dart.call("takePicture", limitMs = 600)?.value is String)
        } finally {
            CameraStandIn.lensCanFocus = true
        }
        CameraStandIn.focusScanning = true
        try {
            // While the focus scan never locks, no reply comes within 600 ms; the extra 400 ms of
            // run() lets the view's timeout take the picture anyway.
            assertNull(dart.call("takePicture", limitMs = 600))
            dart.run(400)
        } finally {
            CameraStandIn.focusScanning = false
        }
        // Two files are expected: the picture after the failed lock and the one after the timeout.
        assertEquals(2, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cyraro").list()!!.size)
    }

    @Test
    fun oneShotCaptureReportsSaveSessionAndCameraErrors() {
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cyraro")
        folder.deleteRecursively()
        folder.parentFile!!.mkdirs()
        // A plain file where the folder should be makes saving fail.
        folder.writeText("not a folder")
        assertEquals("SAVE_IMAGE", dart.call("takePicture")!!.code)
        backCameraWithMaximumResolutionMap()
        // Now the one-shot still session is refused before anything is saved, so SESSION is
        // reported even though the folder is still broken.
        assertEquals("SESSION", dart.call("takePicture")!!.code)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).removeCamera("0")
        assertEquals("NO_CAMERA", dart.call("takePicture")!!.code)
    }

    @Test
    fun failedExtendedStillSessionRetriesAtRegularSize() {
        backCameraWithMaximumResolutionMap()
        view
        // With a view the refused maximum-resolution session is retried at the regular 4000 by
        // 3000 size.
        assertEquals(4000 to 3000, sizeOf(dart.call("takePicture")!!.value as String))
    }
}

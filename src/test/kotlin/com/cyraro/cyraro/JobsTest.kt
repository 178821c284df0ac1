/*
 * Drives MainActivity through DartSide as Dart would, and checks both the replies on the
 * "native_camera" channel and what the CameraStandIn camera recorded: the last still request, the
 * current repeating request, and the files left behind. Each test builds its own DartSide, which
 * launches a fresh activity with camera permission granted. CameraStandIn flags such as
 * focusScanning are shared static state, so a test that sets one restores it in a finally block.
 */
package com.cyraro.cyraro

import android.Manifest
import android.hardware.camera2.CaptureRequest
import android.view.Surface
import camerastandin.CameraStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun takePictureWithoutViewSavesLargestJpegOrReportsPermission() {
        val dart = DartSide()
        // With no preview view created, takePicture still replies with a saved path.
        val path = dart.call("takePicture")!!.value as String
        assertTrue(path.contains("Pictures/Cyraro/IMG_"))
        // 4000 by 3000 is the largest JPEG size the test camera offers, so the view-less path
        // saves at full size.
        assertEquals(4000 to 3000, sizeOf(path))
        // The still, not the focus frame before it, at the asked quality, and focused as the scan left it.
        val still = dart.call("takePicture", mapOf("quality" to 50))!!.value as String
        // CameraStandIn queues one JPEG per frame for each reader, so a byte-for-byte match at
        // quality 50 shows that the saved file holds the still's image at the quality that was
        // asked for.
        assertArrayEquals(CameraStandIn.jpegOf(4000, 3000, 50), File(still).readBytes())
        // lastCapture holds the last request passed to capture, which is the still request.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, CameraStandIn.lastCapture!!.get(CaptureRequest.CONTROL_AF_MODE))
        shadowOf(dart.activity.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        dart.call("takePicture", mapOf("cameraId" to "1"))!!.value as String
        // The saved path is thrown away; only the orientation written into camera "1"'s still
        // request is checked.
        assertEquals(0, CameraStandIn.lastCapture!!.get(CaptureRequest.JPEG_ORIENTATION))
        // Permission is withdrawn from the same running activity, so the next call must check it
        // at call time, not only at launch.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        assertEquals("PERMISSION", dart.call("takePicture")!!.code)
    }

    @Test
    fun previewViewRunsWithCreationParamsAndAnswersQueries() {
        val dart = DartSide()
        dart.createView(mapOf("zoom" to 2.0, "exposure" to 1.0, "flashMode" to "torch", "iso" to 400,
            "shutterNs" to 10_000_000L, "aperture" to 2.5, "whiteBalance" to "daylight"))
        val request = CameraStandIn.repeatingRequest!!
        assertEquals(2f, request.get(CaptureRequest.CONTROL_ZOOM_RATIO))
        // 1.0 EV becomes 6 compensation steps, which means one step is 1/6 EV.
        assertEquals(6, request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request.get(CaptureRequest.FLASH_MODE))
        assertEquals(400, request.get(CaptureRequest.SENSOR_SENSITIVITY))
        assertEquals(10_000_000L, request.get(CaptureRequest.SENSOR_EXPOSURE_TIME))
        // The aperture asked for is 2.5, and 2.8 is the nearest offered value (0.3 away, against
        // 0.7 for 1.8).
        assertEquals(2.8f, request.get(CaptureRequest.LENS_APERTURE))
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, request.get(CaptureRequest.CONTROL_AWB_MODE))
        // 0.75 is 3/4.
        assertEquals(0.75, dart.call("getPreviewAspectRatio")!!.value)
        val range = dart.call("getExposureRange")!!.value as Map<*, *>
        assertEquals(listOf(50, 3200, -2.0, 2.0), listOf(range["minISO"], range["maxISO"], range["minEV"], range["maxEV"]))
        assertEquals(listOf(1.8f, 2.8f, 4f), dart.call("getSupportedApertures")!!.value)
        dart.call("updatePreviewSettings", mapOf("zoom" to 3.0))
        assertEquals(3f, CameraStandIn.repeatingRequest!!.get(CaptureRequest.CONTROL_ZOOM_RATIO))
        val before = CameraStandIn.repeatingRequest
        // restartPreview replies at once with a null value; the new repeating request only appears
        // after run(100) lets the camera thread work.
        assertEquals(null, dart.call("restartPreview")!!.value)
        dart.run(100)
        // This compares identity, because a rebuilt request may hold the same settings as the old
        // one.
        assertTrue(before !== CameraStandIn.repeatingRequest)
        assertTrue(dart.call("nothing")!!.notImplemented)
        // The device is read while the view is still alive, so that disposal can then be checked
        // on that same object.
        val device = ReflectionHelpers.getField<Any>(dart.view, "cameraDevice")
        dart.disposeView()
        // closed is the field of the Robolectric camera-device shadow that closing sets.
        assertEquals(true, ReflectionHelpers.getField<Boolean>(Shadow.extract(device), "closed"))
    }

    @Test
    fun takePictureThroughViewSavesAndRejectsSecondCall() {
        val dart = DartSide()
        dart.createView(null)
        // Through the view a still first waits for focus, so the call gets up to 600 ms of camera
        // time to reply.
        val path = dart.call("takePicture", mapOf("quality" to 50), limitMs = 600)!!.value as String
        assertArrayEquals(CameraStandIn.jpegOf(4000, 3000, 50), File(path).readBytes())
        CameraStandIn.focusScanning = true
        try {
            // With focusScanning set, the focus trigger never locks, so this first call stays
            // pending; limitMs = 0 returns without waiting for it.
            dart.call("takePicture", limitMs = 0)
            // The second call arrives while the first one is still unfinished, and it is refused
            // with BUSY.
            assertEquals("BUSY", dart.call("takePicture", limitMs = 0)!!.code)
        } finally {
            CameraStandIn.focusScanning = false
        }
    }

    @Test
    fun recordingLeavesVideoAndReportsErrors() {
        val dart = DartSide()
        // With no view there is no open camera to record from.
        assertEquals("NOT_READY", dart.call("startRecording")!!.code)
        dart.createView(null)
        assertEquals("NOT_RECORDING", dart.call("stopRecording")!!.code)
        val path = dart.call("startRecording")!!.value as String
        assertEquals(true, dart.call("isRecording")!!.value)
        // Stills are refused while a recording runs.
        assertEquals("BUSY", dart.call("takePicture")!!.code)
        val info = dart.call("getVideoInfo")!!.value as Map<*, *>
        // 3840 by 2160 matches the choice selectBestVideoSize makes in RulesTest.
        assertEquals(listOf(3840, 2160, true, path), listOf(info["width"], info["height"], info["isRecording"], info["path"]))
        assertEquals(path, dart.call("stopRecording")!!.value)
        // The file is only non-empty because the MediaRecorder shadow writes bytes when stop is
        // called.
        assertTrue(File(path).name.startsWith("VID_") && File(path).length() > 0)
    }
}

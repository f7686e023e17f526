/*
 * Shared host setup for the connector tests. Before each test an Activity gets a 300x300
 * FrameLayout, the CAMERA grant and a back camera; after it the connector is disconnected, the
 * reader thread stopped and every static setting reset. Tests connect, write commands and read
 * replies through helpers that idle the main looper so posted UI work runs. Reads go through a
 * single worker thread with a timeout, because connector reads block. showFrame and openCamera
 * reach the scanner's camera to feed it frames.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.manateeworks.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, as an app does it: an Activity with a container, CAMERA granted and a back
 * camera; the connector is driven through its write and read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ConnectorTestBase {
    static final int FRAME_WIDTH = 640;
    static final int FRAME_HEIGHT = 480;

    Activity activity;
    FrameLayout container;
    CameraConnector connector;
    private final ExecutorService reader = Executors.newSingleThreadExecutor();

    @Before
    public void setUpHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        // A square container; ImageTest's expected 480x480 crop depends on it.
        activity.setContentView(container, new ViewGroup.LayoutParams(300, 300));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @After
    public void tearDownHost() throws Exception {
        if (connector != null) {
            connector.disconnect();
        }
        reader.shutdownNow();
        // Settings are static in CameraConnector, so without this one test's SETs would carry into
        // the next test.
        new CommandBridge().resetSDK(true);
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Mounted at 90 degrees, which the image tests' rotation of frames upright depends on.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    CameraConnector connect(int cameraMode, int previewOptions) throws Exception {
        // A second connect in one test first drops the earlier connector.
        if (connector != null) {
            connector.disconnect();
        }
        connector = new CameraConnector(activity, cameraMode, previewOptions, container);
        // The tests expect connect to return 0.
        assertEquals(0, connector.connect(1000));
        idle();
        return connector;
    }

    void write(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        connector.write(bytes, 0, bytes.length);
        // Idling lets the connector's UI-thread work for the command run before the test reads.
        idle();
    }

    /**
     * Reads exactly count bytes, failing after 5 seconds without them.
     */
    byte[] readBytes(int count) throws Exception {
        byte[] data = new byte[count];
        int got = 0;
        while (got < count) {
            final int offset = got;
            // One blocking read at a time runs on the single worker thread, and get throws
            // TimeoutException after 5 seconds. A read may return fewer bytes than asked, so the
            // loop continues from the new offset.
            int n = reader.submit(() -> connector.read(data, offset, count - offset)).get(5, TimeUnit.SECONDS);
            // A negative count means the stream ended; the error shows what had arrived by then.
            if (n < 0) {
                throw new AssertionError("stream closed after " + new String(data, 0, got, StandardCharsets.US_ASCII));
            }
            got += n;
        }
        return data;
    }

    String read(int count) throws Exception {
        return new String(readBytes(count), StandardCharsets.US_ASCII);
    }

    /**
     * Reads up to and including end.
     */
    String readUntil(String end) throws Exception {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(end)) {
            // Reads one byte at a time, so nothing after end is consumed; readFramed relies on
            // this to leave the payload unread.
            text.append(read(1));
        }
        return text.toString();
    }

    void assertReply(String expected) throws Exception {
        assertEquals(expected, read(expected.length()));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the looper's clock, so delayed posts run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The camera the scanner has open, or null.
     */
    static Camera openCamera() throws Exception {
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(CameraManager.get());
    }

    /**
     * Hands the open camera one NV21 preview frame showing the code, or a blank one for null.
     */
    static byte[] showFrame(String text, BarcodeFormat format) throws Exception {
        // The frame has the fixed FRAME_WIDTH x FRAME_HEIGHT size, which must match the preview
        // size PartialView read at start, since frames are decoded with that size.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, FRAME_WIDTH * FRAME_HEIGHT, frame.length, (byte) 0x80);
        if (text != null) {
            // Requested at 300x200; left and top centre whatever size the writer returns. For
            // example, a width of 300 gives left = (640 - 300) / 2 = 170.
            BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, 200);
            int left = (FRAME_WIDTH - matrix.getWidth()) / 2;
            int top = (FRAME_HEIGHT - matrix.getHeight()) / 2;
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y)) {
                        frame[(top + y) * FRAME_WIDTH + left + x] = 0;
                    }
                }
            }
        }
        // PartialView is the camera's preview callback, so this runs onPreviewFrame; idle then
        // delivers any result posted to the UI thread.
        shadowOf(openCamera()).invokePreviewCallback(frame);
        idle();
        // The frame is returned so a test can compare image pixels with it.
        return frame;
    }

    /**
     * Reads a header "<prefix><length>\r\n" and the length bytes after it.
     */
    byte[] readFramed(String prefix) throws Exception {
        String header = readUntil("\r\n");
        assertTrue(header, header.startsWith(prefix));
        // For the header ||0:2[0]1234 followed by CRLF and the prefix ||0:2[0], the text between
        // the prefix and the CRLF gives 1234 bytes to read.
        return readBytes(Integer.parseInt(header.substring(prefix.length(), header.length() - 2)));
    }
}

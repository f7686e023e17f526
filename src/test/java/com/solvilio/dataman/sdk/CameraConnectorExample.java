/*
 * Runs one end-to-end session under Robolectric. It sets up an Activity with a FrameLayout, grants
 * CAMERA and registers a back camera, then connects a CameraConnector and prints everything read
 * on a separate thread. Next it sends two commands, hands the camera one frame with a QR code, and
 * disconnects. The main looper is idled after each step so that the connector's posts to the UI
 * thread run.
 */
package com.solvilio.dataman.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.manateeworks.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The library's start: an app's Activity drives the camera as a reader. Robolectric is the host
 * here; this class does the host's part only (the Activity, the CAMERA grant, a back camera and
 * one preview frame showing a QR code).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraConnectorExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);

        final CameraConnector connector = new CameraConnector(activity, 0, 0, container);
        System.out.println("connect: " + connector.connect(5000));
        // read blocks, so it runs on its own thread; the loop ends when read returns -1 after
        // disconnect.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = connector.read(buffer, 0, buffer.length)) > 0) {
                    System.out.print("read: " + new String(buffer, 0, count, StandardCharsets.US_ASCII));
                }
            }
        });
        reader.start();

        // GET DEVICE.TYPE and TRIGGER ON, each framed the same way as the commands in
        // ConnectorTestBase, with CRLF at the end.
        byte[] commands = "||:1;1>GET DEVICE.TYPE\r\n||:2;1>TRIGGER ON\r\n".getBytes(StandardCharsets.US_ASCII);
        connector.write(commands, 0, commands.length);
        // Runs the posts made to the UI thread, such as attaching the preview and handing results
        // over.
        shadowOf(Looper.getMainLooper()).idle();

        // The camera shows a QR code: an NV21 frame of the preview size, the code in its Y plane.
        Field cameraField = CameraManager.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(CameraManager.get());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a Y plane of width * height bytes followed by a half-size chroma plane, so a
        // 640x480 preview takes 460800 bytes. 0xFF makes the Y plane white, and 0x80 makes the
        // chroma neutral.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        BitMatrix code = new QRCodeWriter().encode("HELLO-1", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules are drawn as 0 into the Y plane, offset so that the 300x300
                    // code sits in the middle of the frame.
                    frame[(y + (size.height - 300) / 2) * size.width + x + (size.width - 300) / 2] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();

        // Gives the reader thread time to print the replies before disconnect ends its loop.
        Thread.sleep(200);
        connector.disconnect();
        // A bounded wait, so a reader stuck in read cannot hang the test.
        reader.join(5000);
        System.out.println("disconnected");
    }
}

/*
 * Checks how the two numbers given to connect change the scanning screen: which of the soft
 * trigger, flash and zoom buttons show, how wide the preview is, whether the volume key starts a
 * scan, and which light and camera a scan uses. Each test connects, sends commands with write,
 * then presses views or keys. It reads back the replies, or the state of the Robolectric-shadowed
 * android.hardware.Camera. The helpers look for views only inside the last child of container,
 * taken to be the scanner layout.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;

/**
 * The preview options' triggers, buttons and preview, and the camera modes.
 */
public class PreviewOptionsTest extends ConnectorTestBase {

    @Test
    public void softTriggerStartsAndStopsDecoding() throws Exception {
        // 8|16 is 24, which gives a soft trigger button over a preview that fills the width, as
        // the asserts below check.
        connect(0, 8 | 16);
        View trigger = container.findViewById(R.id.btnTrigger);
        write("||:1;1>TRIGGER ON\r\n");
        assertReply("||0:1[0]\r\n");
        assertTrue(trigger.isShown());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview().getLayoutParams().width);
        // This frame is shown before the trigger is tapped, so it must give no reply; otherwise
        // its text would come ahead of TAPPED.
        showFrame("NOT-YET", BarcodeFormat.QR_CODE);
        // Each tap toggles the trigger: the first selects it, the second clears it, and the third
        // starts decoding again so that TAPPED is read.
        trigger.performClick();
        assertTrue(trigger.isSelected());
        trigger.performClick();
        assertFalse(trigger.isSelected());
        trigger.performClick();
        showFrame("TAPPED", BarcodeFormat.QR_CODE);
        assertReply("TAPPED\r\n");

        // With a scan timeout of 1, a tapped trigger clears itself within the 1000 ms of idling,
        // yet the camera is still open afterwards.
        write("||:2;1>SET DECODER.MAX-SCAN-TIMEOUT 1\r\n||:3;1>TRIGGER ON\r\n");
        assertReply("||0:2[0]\r\n||0:3[0]\r\n");
        trigger.performClick();
        idleFor(1000);
        assertFalse(trigger.isSelected());
        assertTrue(openCamera() != null);
    }

    @Test
    public void volumeKeyTriggersAndWorksAfterReconnect() throws Exception {
        // Option 4 lets the volume-up key act as the trigger. RESULT-TYPE 2 asks for the XML
        // result, so that a scan ending without a code can be seen as BAD READ.
        connect(0, 4);
        write("||:1;1>SET DATA.RESULT-TYPE 2\r\n");
        assertReply("||0:1[0]\r\n");
        // The first press opens the camera. The second ends the scan with no code seen, which
        // gives BAD READ and closes the camera.
        pressVolumeKey();
        assertTrue(openCamera() != null);
        pressVolumeKey();
        assertTrue(readUntil("</result>\n").contains("<status>BAD READ</status>"));
        assertNull(openCamera());

        // The key handler must survive a disconnect and connect: a press afterwards still starts a
        // scan that reads AGAIN as a GOOD READ.
        connector.disconnect();
        connector.connect(1000);
        idle();
        pressVolumeKey();
        showFrame("AGAIN", BarcodeFormat.QR_CODE);
        assertTrue(readUntil("</result>\n").contains("<status>GOOD READ</status>"));
    }

    /**
     * Sends only a key-down event for volume up, dispatched through the activity as a hardware key
     * would be.
     */
    private void pressVolumeKey() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
    }

    @Test
    public void flashAndZoomButtonsShowAsTheOptionsSay() throws Exception {
        // Option 16 alone shows both the flash and the zoom button.
        connect(0, 16);
        write("||:1;1>TRIGGER ON\r\n");
        View flash = button(R.string.flash);
        View zoom = button(R.string.zoom);
        assertTrue(shown(R.string.flash) && shown(R.string.zoom));
        // Flash toggles the torch on and then off, checked each time against the open camera's
        // parameters.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openCamera().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, openCamera().getParameters().getFlashMode());
        // Zoom support and a maximum of 8 are set by hand on the camera, so one tap steps the zoom
        // from 0 by max(1, 8/4) = 2.
        Camera.Parameters parameters = openCamera().getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 8);
        openCamera().setParameters(parameters);
        zoom.performClick();
        assertEquals(2, openCamera().getParameters().getZoom());

        // 19 is 16|2|1. With the two low bits added, neither button is shown, while the preview
        // still fills the width.
        connect(0, 19);
        write("||:2;1>TRIGGER ON\r\n");
        assertFalse(shown(R.string.flash) || shown(R.string.zoom));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, preview().getLayoutParams().width);
    }

    @Test
    public void cameraModesChooseTheLightAndTheCamera() throws Exception {
        // Mode 1 lights the torch by itself within 400 ms and shows no flash button.
        connect(1, 0);
        write("||:1;1>TRIGGER ON\r\n");
        idleFor(400);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openCamera().getParameters().getFlashMode());
        assertFalse(shown(R.string.flash));

        // Mode 2 keeps the light off even with LIGHT.INTERNAL-ENABLE ON.
        connect(2, 0);
        write("||:2;1>SET LIGHT.INTERNAL-ENABLE ON\r\n||:3;1>TRIGGER ON\r\n");
        idleFor(400);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, openCamera().getParameters().getFlashMode());

        // Mode 0 follows LIGHT.INTERNAL-ENABLE, so the torch is on.
        connect(0, 0);
        write("||:4;1>SET LIGHT.INTERNAL-ENABLE ON\r\n||:5;1>TRIGGER ON\r\n");
        idleFor(400);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, openCamera().getParameters().getFlashMode());

        // A front camera with id 1 is added first, so the assert shows that mode 3 opens that
        // camera.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        connect(3, 0);
        write("||:6;1>TRIGGER ON\r\n");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void softTriggerWithoutPreviewStillReads() throws Exception {
        // Option 8 without 16 shows the trigger but leaves the preview 1 pixel wide; frames are
        // still decoded.
        connect(0, 8);
        write("||:1;1>TRIGGER ON\r\n");
        assertReply("||0:1[0]\r\n");
        assertEquals(1, preview().getLayoutParams().width);
        View trigger = container.findViewById(R.id.btnTrigger);
        assertTrue(trigger.isShown());
        trigger.performClick();
        showFrame("HIDDEN", BarcodeFormat.QR_CODE);
        assertReply("HIDDEN\r\n");
    }

    /**
     * Assumes the scanner layout is container's last child, with the SurfaceView preview as its
     * first child.
     */
    private SurfaceView preview() {
        ViewGroup scanner = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        return (SurfaceView) scanner.getChildAt(0);
    }

    private View button(int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only the scanner layout, using the text that the activity resolves for the
        // string resource; returns null when no view matches.
        container.getChildAt(container.getChildCount() - 1).findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Only shown views are found by their text.
     */
    private boolean shown(int text) {
        return button(text) != null && button(text).isShown();
    }
}

/*
 * Drives whole scans through the command stream. TRIGGER ON opens the camera and adds its preview
 * to container; showFrame puts a frame with a code in front of it. The tests then check the
 * replies, the framed result outputs and the release of the camera. Settings sent before the
 * trigger choose which outputs come back and how a scan ends: on a read, on TRIGGER OFF, on the
 * scan timeout, or, in continuous mode, only on TRIGGER OFF.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/**
 * TRIGGER ON and OFF: the camera preview, decoding and the result outputs.
 */
public class ScanTest extends ConnectorTestBase {

    @Test
    public void aCodeInFrontOfTheCameraIsRead() throws Exception {
        // With the defaults, a good read replies with the decoded text alone and ends the scan.
        // This releases the camera and removes the preview from its parent.
        connect(0, 0);
        write("||:1;1>TRIGGER ON\r\n");
        assertReply("||0:1[0]\r\n");
        Camera camera = openCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        ViewGroup scanner = (ViewGroup) container.getChildAt(0);
        SurfaceView preview = (SurfaceView) scanner.getChildAt(0);
        showFrame("HELLO-1", BarcodeFormat.QR_CODE);
        assertReply("HELLO-1\r\n");
        assertTrue(shadowOf(camera).isReleased());
        assertNull(preview.getParent());
    }

    @Test
    public void everyOutputComesUnderOneResultId() throws Exception {
        connect(0, 0);
        // DMCC-RESPONSE 1 frames every output. RESULT-TYPE 31 = 1|2|4|8|16 asks for all five, each
        // tagged with its bit under the result id 1.
        write("||:1;1>SET COM.DMCC-RESPONSE 1\r\n||:2;1>SET DATA.RESULT-TYPE 31\r\n||:3;1>TRIGGER ON\r\n");
        assertReply("||0:1[0]\r\n||0:2[0]\r\n||0:3[0]\r\n");
        showFrame("HELLO-1", BarcodeFormat.QR_CODE);
        // The outputs come in this order: the XML result [2], the XML with good_reads [4], the
        // text [1], the JPEG [8] and the SVG [16]. The XML holds the data in Base64.
        String xml = new String(readFramed("||::1[2]"), StandardCharsets.US_ASCII);
        assertTrue(xml.contains("<status>GOOD READ</status>"));
        assertTrue(xml.contains(Base64.encodeToString("HELLO-1".getBytes(), Base64.DEFAULT)));
        assertTrue(xml.contains("<symbology>QR</symbology>"));
        assertTrue(new String(readFramed("||::1[4]"), StandardCharsets.US_ASCII).contains("<good_reads>1</good_reads>"));
        assertReply("||::1[1]HELLO-1\r\n");
        byte[] jpeg = readFramed("||::1[8]");
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 640x480 frame turned upright, cropped to the square container and halved.
        assertEquals(240, image.getWidth());
        assertEquals(240, image.getHeight());
        String svg = new String(readFramed("||::1[16]"), StandardCharsets.US_ASCII);
        assertTrue(svg.contains("<polygon class=\"result\""));
        assertTrue(svg.contains(">HELLO-1</text>"));
    }

    @Test
    public void triggerOffAndTheTimeoutGiveBadReads() throws Exception {
        connect(0, 0);
        write("||:1;1>SET DATA.RESULT-TYPE 2\r\n||:2;1>TRIGGER ON\r\n");
        assertReply("||0:1[0]\r\n||0:2[0]\r\n");
        // A frame with no code is shown first, so the scan is still open when TRIGGER OFF arrives.
        showFrame(null, null);
        // Written on the UI thread, the scanner closes before the reply is queued.
        write("||:3;1>TRIGGER OFF\r\n");
        assertTrue(readUntil("</result>\n").contains("<status>BAD READ</status>"));
        assertReply("||0:3[0]\r\n");
        assertNull(openCamera());

        // With a timeout of 1, the camera is still open after 500 ms of idling. After another 500
        // ms the scan has ended with a BAD READ and the camera is closed.
        write("||:4;1>SET DECODER.MAX-SCAN-TIMEOUT 1\r\n||:5;1>TRIGGER ON\r\n");
        assertReply("||0:4[0]\r\n||0:5[0]\r\n");
        idleFor(500);
        assertTrue(openCamera() != null);
        idleFor(500);
        assertTrue(readUntil("</result>\n").contains("<status>BAD READ</status>"));
        assertNull(openCamera());
    }

    @Test
    public void continuousTriggerReadsUntilOff() throws Exception {
        connect(0, 0);
        // TRIGGER.TYPE 5 keeps scanning after each read, so both codes reply and the camera stays
        // open until TRIGGER OFF.
        write("||:1;1>SET TRIGGER.TYPE 5\r\n||:2;1>TRIGGER ON\r\n");
        assertReply("||0:1[0]\r\n||0:2[0]\r\n");
        showFrame("FIRST", BarcodeFormat.QR_CODE);
        showFrame("SECOND", BarcodeFormat.QR_CODE);
        assertReply("FIRST\r\nSECOND\r\n");
        assertTrue(openCamera() != null);
        write("||:3;1>TRIGGER OFF\r\n");
        assertReply("||0:3[0]\r\n");
        assertNull(openCamera());
    }

    @Test
    public void otherSymbologiesAreNamed() throws Exception {
        connect(0, 0);
        // RESULT-TYPE 3 = 1|2 gives the XML result ahead of the text for each read, and the XML
        // names the symbology in full.
        write("||:1;1>SET DATA.RESULT-TYPE 3\r\n||:2;1>SET TRIGGER.TYPE 5\r\n||:3;1>TRIGGER ON\r\n");
        assertReply("||0:1[0]\r\n||0:2[0]\r\n||0:3[0]\r\n");
        showFrame("CODE-128", BarcodeFormat.CODE_128);
        assertTrue(readUntil("</result>\n").contains("<symbology>Code 128</symbology>"));
        assertReply("CODE-128\r\n");
        showFrame("MATRIX", BarcodeFormat.DATA_MATRIX);
        assertTrue(readUntil("</result>\n").contains("<symbology>Data Matrix</symbology>"));
        assertReply("MATRIX\r\n");
    }
}

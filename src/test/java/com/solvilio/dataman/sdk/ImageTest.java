/*
 * Tests the image paths end to end through the text commands. Image files loaded with IMAGE.LOAD
 * are decoded like camera frames. LIVEIMG.SEND returns the current frame turned upright and
 * cropped to the container. Result images follow IMAGE.FORMAT. Replies are checked as raw text,
 * and images are read back with ImageIO from the length-framed payloads.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * IMAGE.LOAD, LIVEIMG and the result image's formats.
 */
public class ImageTest extends ConnectorTestBase {

    @Test
    public void aLoadedImageIsScannedLikeAFrame() throws Exception {
        connect(0, 0);
        loadImage(1, imageFile("LOADED-PNG", BarcodeFormat.QR_CODE, Bitmap.CompressFormat.PNG));
        // With the default response setting, a decoded image yields just the text and CRLF.
        assertReply("LOADED-PNG\r\n");
        loadImage(2, imageFile("LOADED-JPEG", BarcodeFormat.CODE_128, Bitmap.CompressFormat.JPEG));
        assertReply("LOADED-JPEG\r\n");

        write("||:3;1>SET DATA.RESULT-TYPE 2\r\n||:4;1>IMAGE.LOAD X\r\n");
        // After SET DATA.RESULT-TYPE 2, results come as XML; the non-numeric length X is refused
        // with 102.
        assertReply("||0:3[0]\r\n||0:4[102]\r\n");
        byte[] blank = imageFile(null, null, Bitmap.CompressFormat.PNG);
        write("||:5;1>IMAGE.LOAD " + blank.length + "\r\n");
        // The test expects the reply to command 5 and the answer to GET DEVICE.TYPE before any
        // result, and the bad read only after the real file is written.
        connector.write(new byte[blank.length + 1], 0, blank.length + 1);
        write("||:6;1>GET DEVICE.TYPE\r\n");
        assertReply("||0:5[0]\r\n||0:6[0]MX-Mobile\r\n");
        connector.write(blank, 0, blank.length);
        idle();
        // The blank image has no code, so scanImage reports a null result, which the XML result
        // shows as BAD READ.
        assertTrue(readUntil("</result>\n").contains("<status>BAD READ</status>"));
    }

    private void loadImage(int id, byte[] file) throws Exception {
        write("||:" + id + ";1>IMAGE.LOAD " + file.length + "\r\n");
        // The command is acknowledged before the file is sent; the file bytes follow as raw data.
        assertReply("||0:" + id + "[0]\r\n");
        connector.write(file, 0, file.length);
        idle();
    }

    /**
     * A 400x300 image file showing the code, or blank for null.
     */
    private static byte[] imageFile(String text, BarcodeFormat format, Bitmap.CompressFormat fileFormat) throws Exception {
        int[] pixels = new int[400 * 300];
        BitMatrix matrix = text == null ? new BitMatrix(400, 300) : new MultiFormatWriter().encode(text, format, 400, 300);
        for (int i = 0; i < pixels.length; i++) {
            // BitMatrix(400, 300) is all clear, so null text gives a white image, and set modules
            // become opaque black.
            pixels[i] = matrix.get(i % 400, i / 400) ? 0xFF000000 : 0xFFFFFFFF;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888).compress(fileFormat, 90, file);
        return file.toByteArray();
    }

    @Test
    public void liveImagesAreSentAsBmpAndJpeg() throws Exception {
        connect(0, 0);
        write("||:1;1>SET LIVEIMG.MODE 1\r\n||:2;1>LIVEIMG.SEND 0 0 50\r\n");
        assertReply("||0:1[0]\r\n");
        // Before any frame has arrived, the image sent is 1 pixel wide.
        BufferedImage placeholder = ImageIO.read(new ByteArrayInputStream(readFramed("||0:2[0]")));
        assertEquals(1, placeholder.getWidth());

        byte[] frame = showFrame("LIVE", BarcodeFormat.QR_CODE);
        write("||:3;1>LIVEIMG.SEND 0 0 50\r\n||:4;1>LIVEIMG.SEND 1 1 80\r\n||:5;1>LIVEIMG.SEND 1 2 50\r\n");
        BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(readFramed("||0:3[0]")));
        // The frame turned upright and cropped to the square container: 480x480 from row 80.
        assertEquals(480, bmp.getWidth());
        assertEquals(480, bmp.getHeight());
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 480; x++) {
                // A 90 degree turn: output pixel (x, y) is frame row 479 - x, column y + 80. The
                // upright frame is 480 wide and 640 tall, and the square container keeps rows 80
                // to 559.
                int luminance = frame[(FRAME_HEIGHT - 1 - x) * FRAME_WIDTH + y + 80] & 0xFF;
                // luminance * 0x10101 repeats the byte in red, green and blue.
                assertEquals(luminance * 0x10101, bmp.getRGB(x, y) & 0xFFFFFF);
            }
        }
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(readFramed("||0:4[0]")));
        // With arguments 1 1 80, the image comes back at half size, 240x240.
        assertEquals(240, jpeg.getWidth());
        assertEquals(240, jpeg.getHeight());
        // A second argument of 2 is refused.
        assertReply("||0:5[102]\r\n");

        // A container taller than wide, but less so than the frame: only top and bottom go.
        container.getLayoutParams().height = 360;
        container.requestLayout();
        idle();
        write("||:6;1>LIVEIMG.SEND 0 0 50\r\n");
        BufferedImage tall = ImageIO.read(new ByteArrayInputStream(readFramed("||0:6[0]")));
        assertEquals(480, tall.getWidth());
        // A container 300 wide by 360 tall keeps the full 480 width and 480 * 360 / 300 = 576
        // rows, cutting 32 rows from the top and bottom of the 640.
        assertEquals(576, tall.getHeight());

        write("||:7;1>SET LIVEIMG.MODE 0\r\n");
        assertReply("||0:7[0]\r\n");
        // Turning live mode off releases the camera.
        assertNull(openCamera());
    }

    @Test
    public void resultImageFollowsImageFormat() throws Exception {
        connect(0, 0);
        write("||:1;1>SET COM.DMCC-RESPONSE 1\r\n||:2;1>SET DATA.RESULT-TYPE 8\r\n||:3;1>SET IMAGE.FORMAT 0\r\n"
                + "||:4;1>SET TRIGGER.TYPE 5\r\n||:5;1>TRIGGER ON\r\n");
        // COM.DMCC-RESPONSE 1 frames each result with a header ||::<n>[8] and a length; 8 is the
        // IMAGE bit chosen by DATA.RESULT-TYPE 8. TRIGGER.TYPE 5 is the top of the range run
        // accepts.
        assertReply("||0:1[0]\r\n||0:2[0]\r\n||0:3[0]\r\n||0:4[0]\r\n||0:5[0]\r\n");
        showFrame("AS-BMP", BarcodeFormat.QR_CODE);
        // With IMAGE.SIZE left at 1 by resetSDK, the result image is 240 wide, the same width
        // LIVEIMG.SEND gave with a second argument of 1.
        assertEquals(240, ImageIO.read(new ByteArrayInputStream(readFramed("||::1[8]"))).getWidth());
        write("||:6;1>SET IMAGE.FORMAT 2\r\n");
        assertReply("||0:6[0]\r\n");
        showFrame("AS-PNG", BarcodeFormat.QR_CODE);
        // The payload starts with the PNG signature, byte 0x89 then PNG, read as ISO-8859-1 so
        // that each byte is one char.
        assertEquals("\u0089PNG", new String(readFramed("||::2[8]"), 0, 4, "ISO-8859-1"));
    }
}

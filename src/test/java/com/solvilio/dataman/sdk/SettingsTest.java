/*
 * Exercises the reader settings over the command stream. Each SET is answered with [0] and read
 * back unchanged by GET; bad values get [102] and unknown names [101]. Some settings are then seen
 * to change beeps and how results are framed. The two resets differ: CONFIG.DEFAULT restores the
 * settings but leaves the COM ones as set, while DEVICE.DEFAULT restores those too.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import java.nio.charset.StandardCharsets;

/**
 * SET and GET of the reader's settings, and the two resets.
 */
public class SettingsTest extends ConnectorTestBase {

    @Test
    public void eachSettingIsSetAndGot() throws Exception {
        connect(0, 0);
        write("||:1;1>GET BEEP.GOOD\r\n");
        // BEEP.GOOD starts at 1 1; in the reply the value follows the [0] status.
        assertReply("||0:1[0]1 1\r\n");
        String[] settings = {"DATA.RESULT-TYPE 31", "COM.DMCC-RESPONSE 2", "COM.DMCC-HEADER 0",
                "TRIGGER.TYPE 5", "DECODER.MAX-SCAN-TIMEOUT 3", "BEEP.GOOD 3 2", "IMAGE.FORMAT 2",
                "IMAGE.QUALITY 100", "IMAGE.SIZE 3", "LIGHT.INTERNAL-ENABLE ON"};
        for (String setting : settings) {
            String name = setting.substring(0, setting.indexOf(' '));
            // The name is everything before the first space. GET must return exactly the text
            // after it, so values such as 3 2 keep their order and spacing.
            write("||:2;1>SET " + setting + "\r\n||:3;1>GET " + name + "\r\n");
            assertReply("||0:2[0]\r\n||0:3[0]" + setting.substring(name.length() + 1) + "\r\n");
        }
    }

    @Test
    public void badValuesAndUnknownSettingsAreRefused() throws Exception {
        connect(0, 0);
        // Each is refused with 102: values out of range, too few values or values of the wrong
        // kind, no value at all, or ON/OFF given as a number.
        String[] refused = {"IMAGE.SIZE 7", "BEEP.GOOD X 1", "BEEP.GOOD 1", "TRIGGER.TYPE",
                "COM.DMCC-RESPONSE 3", "COM.DMCC-HEADER 2", "DATA.RESULT-TYPE -1",
                "DECODER.MAX-SCAN-TIMEOUT 3000000", "IMAGE.QUALITY 101", "LIGHT.INTERNAL-ENABLE 1"};
        for (String setting : refused) {
            write("||:5;1>SET " + setting + "\r\n");
            assertReply("||0:5[102]\r\n");
        }
        write("||:6;1>SET NO.SUCH 1\r\n||:7;1>GET NO.SUCH\r\n||:8;1>GET TRIGGER.TYPE\r\n");
        // An unknown name fails both SET and GET with 101, and the refused SETs left TRIGGER.TYPE
        // at its default of 2.
        assertReply("||0:6[101]\r\n||0:7[101]\r\n||0:8[0]2\r\n");
    }

    @Test
    public void settingsTakeEffectWhereTheConnectorReadsThem() throws Exception {
        connect(0, 0);
        // After BEEP.GOOD 2 0, a single BEEP plays two tones, and the second tone's type is
        // checked as 94.
        write("||:1;1>SET BEEP.GOOD 2 0\r\n||:2;1>BEEP\r\n");
        assertReply("||0:1[0]\r\n||0:2[0]\r\n");
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(94, ShadowToneGenerator.getPlayedTones().get(1).type());

        write("||:3;1>SET COM.DMCC-RESPONSE 1\r\n||:4;1>SET DATA.RESULT-TYPE 3\r\n"
                + "||:5;1>SET TRIGGER.TYPE 5\r\n||:6;1>TRIGGER ON\r\n");
        assertReply("||0:3[0]\r\n||0:4[0]\r\n||0:5[0]\r\n||0:6[0]\r\n");
        showFrame("HELLO", BarcodeFormat.QR_CODE);
        assertEquals("<?xml", new String(readFramed("||::1[2]"), 0, 5, StandardCharsets.US_ASCII));
        assertReply("||::1[1]HELLO\r\n");

        // DMCC-RESPONSE 2 with DMCC-HEADER 0 changes the frame prefix. RESULT-TYPE 1 leaves the
        // text as the only output.
        write("||:7;1>SET COM.DMCC-RESPONSE 2\r\n||:8;1>SET COM.DMCC-HEADER 0\r\n||:9;1>SET DATA.RESULT-TYPE 1\r\n");
        assertReply("||0:7[0]\r\n||0:8[0]\r\n||0:9[0]\r\n");
        showFrame("HELLO", BarcodeFormat.QR_CODE);
        assertReply("||:::7[1]HELLO\r\n");
    }

    @Test
    public void configDefaultKeepsTheComSettingsAndDeviceDefaultDoesNot() throws Exception {
        connect(0, 0);
        // All three batches are written before any reply is read, and the replies still come back
        // in one ordered stream.
        write("||:1;1>SET TRIGGER.TYPE 5\r\n||:2;1>SET COM.DMCC-RESPONSE 1\r\n||:3;1>SET IMAGE.QUALITY 9\r\n");
        write("||:4;1>CONFIG.DEFAULT\r\n||:5;1>GET TRIGGER.TYPE\r\n||:6;1>GET IMAGE.QUALITY\r\n||:7;1>GET COM.DMCC-RESPONSE\r\n");
        write("||:8;1>DEVICE.DEFAULT\r\n||:9;1>GET COM.DMCC-RESPONSE\r\n");
        // After CONFIG.DEFAULT, TRIGGER.TYPE and IMAGE.QUALITY are back at 2 and 50 but
        // DMCC-RESPONSE stays 1. DEVICE.DEFAULT then sets it back to 0.
        assertReply("||0:1[0]\r\n||0:2[0]\r\n||0:3[0]\r\n||0:4[0]\r\n||0:5[0]2\r\n||0:6[0]50\r\n"
                + "||0:7[0]1\r\n||0:8[0]\r\n||0:9[0]0\r\n");
    }
}

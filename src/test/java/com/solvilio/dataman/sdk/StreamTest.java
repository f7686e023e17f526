/*
 * Tests the connection itself. Connect needs the CAMERA permission; commands split over several
 * writes are answered in order and can be read back in pieces. The tests also cover the answers to
 * device type, battery and BEEP, the lookup and logging of the licence key, and a disconnect that
 * ends a blocked read. CameraConnector is built directly where a test needs its constructor or
 * static key setter, and through connect otherwise.
 */
package com.solvilio.dataman.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

import com.solvilio.dataman.sdk.exceptions.CameraPermissionException;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Connect, the command stream and disconnect.
 */
public class StreamTest extends ConnectorTestBase {

    @Test
    public void connectNeedsTheCameraPermission() throws Exception {
        // The permission is checked at connect, not at construction: the connector is built while
        // the permission is denied, and only connect(1000) throws.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraConnector denied = new CameraConnector(activity, 0, 0, container);
        try {
            denied.connect(1000);
            fail("connected without the CAMERA permission");
        } catch (CameraPermissionException expected) {
        }
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        connect(0, 0);
    }

    @Test
    public void repliesComeInOrderAndInPieces() throws Exception {
        connect(0, 0);
        write("||:1;1>GET DEVICE.TYPE\r\n||:2;1>BEEP\r\n");
        // This command's line end only arrives with the next write, which adds a command without
        // the ;1 part. The replies below answer the third with the device type and refuse the
        // fourth with 101 and no id.
        write("||:3;1>GET DEVICE.TYPE");
        write("||:1>GET DEVICE.TYPE\r\n");
        // A zero-length read returns 0 at once. Replies can be taken in pieces: first ||0:1[0],
        // then the rest from where that stopped.
        assertEquals(0, connector.read(new byte[4], 0, 0));
        assertReply("||0:1[0]");
        assertReply("MX-Mobile\r\n||0:2[0]\r\n||0:3[0]MX-Mobile\r\n||0[101]\r\n");
    }

    @Test
    public void deviceTypeBatteryAndBeep() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // A level of 90 on a scale of 200 must be answered as a BATTERY.CHARGE of 45, that is 90 *
        // 100 / 200.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 90);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 200);
        activity.sendStickyBroadcast(battery);
        connect(0, 0);
        write("||:7;1>GET DEVICE.TYPE\r\n||:8;1>GET BATTERY.CHARGE\r\n||:9;1>BEEP\r\n");
        assertReply("||0:7[0]MX-Mobile\r\n||0:8[0]45\r\n||0:9[0]\r\n");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void registrationIsLoggedAndRefused() throws Exception {
        // With no key in the manifest meta-data and none set in code, construction logs a
        // REG_ERROR asking for a key and logs no registration status.
        new CameraConnector(activity, 0, 0, container);
        assertTrue(logged("REG_ERROR", "Please add your license key"));
        assertFalse(logged("REG_INFO", "Invalid Key"));
        Bundle metaData = new Bundle();
        metaData.putString("MX_MOBILE_LICENSE", "META-KEY");
        // A MX_MOBILE_LICENSE entry in the application meta-data is registered at construction.
        // The decoder refuses every key, so the logged status is Invalid Key.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        new CameraConnector(activity, 0, 0, container);
        assertTrue(logged("REG_INFO", "SDK registration status: Invalid Key"));
        ShadowLog.clear();
        // setRegistrationKey logs its status at once, without a new connector. The finally block
        // sets the key back to null so that other tests start without one.
        CameraConnector.setRegistrationKey("SOME-KEY");
        try {
            assertTrue(logged("REG_INFO", "SDK registration status: Invalid Key"));
        } finally {
            CameraConnector.setRegistrationKey(null);
        }
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void disconnectEndsReadsAndConnectAgainWorks() throws Exception {
        connect(0, 0);
        // A one-element array lets the lambda pass its result out of the reader thread.
        final int[] blocked = {0};
        Thread blockedReader = new Thread(() -> blocked[0] = connector.read(new byte[8], 0, 8));
        blockedReader.start();
        // The 100 ms sleep lets the reader block with nothing to read before disconnect. A read
        // ended by disconnect, and any read after it, returns -1; connect then returns 0 and
        // serves commands again.
        Thread.sleep(100);
        connector.disconnect();
        blockedReader.join(5000);
        assertEquals(-1, blocked[0]);
        assertEquals(-1, connector.read(new byte[8], 0, 8));
        assertEquals(0, connector.connect(1000));
        write("||:4;1>GET DEVICE.TYPE\r\n");
        assertReply("||0:4[0]MX-Mobile\r\n");
    }
}

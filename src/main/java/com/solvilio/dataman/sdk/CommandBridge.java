/*
 * Maps the reader's SET and GET commands onto static settings in CameraConnector. run parses the
 * first argument once with parseValue and picks the setting by name. It then either prints the
 * stored value, or range-checks the new one and stores it. resetSDK writes the reset values
 * straight into the same fields. The state is static, so every connector sees a change and it
 * outlives a disconnect; the tests call resetSDK(true) after each case for this reason. The range
 * checks rely on parseValue's -1 failing every lower bound.
 */
package com.solvilio.dataman.sdk;

/**
 * The reader's settings over SET and GET. Each setting lives in a static field of
 * CameraConnector, where the connector reads it.
 */
class CommandBridge {
    /**
     * "102" is the value of INVALID_PARAM_OR_MISSING_FEATURE in DmccResponseStatusCode.
     */
    private static final String NOT_HANDLED = "501";
    private static final String INVALID_PARAM = "102";

    /**
     * Answers "501" for a command that is not a setting here, "102" for a missing or bad value,
     * "" for a SET that took and the current value, in the form SET takes, for a GET.
     */
    String run(String verb, String cmd, String val, String val1, String val2) {
        // Any verb other than exactly "SET" is treated as a read of the setting.
        boolean isSet = verb.equals("SET");
        int value = parseValue(val);
        switch (cmd) {
            case "DATA.RESULT-TYPE":
                if (!isSet) {
                    return String.valueOf(CameraConnector.param_resultType);
                }
                if (value < 0) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_resultType = value;
                // Bit i of the value sets element i of the array. For example, 10 (binary 1010)
                // turns on elements 1 and 3, the XML_RESULT and IMAGE bits of
                // DmccResponseStatusCode. Bits at or above the array's length are kept only in
                // param_resultType.
                for (int i = 0; i < CameraConnector.param_resultTypeArray.length; i++) {
                    CameraConnector.param_resultTypeArray[i] = ((value >> i) & 1) == 1;
                }
                return "";
            case "COM.DMCC-RESPONSE":
                if (!isSet) {
                    return String.valueOf(CameraConnector.param_dmcc_response);
                }
                if (value < 0 || value > 2) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_dmcc_response = value;
                return "";
            case "COM.DMCC-HEADER":
                if (!isSet) {
                    return String.valueOf(CameraConnector.param_dmcc_header);
                }
                if (value < 0 || value > 1) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_dmcc_header = value;
                return "";
            case "TRIGGER.TYPE":
                if (!isSet) {
                    return String.valueOf(CameraConnector.param_triggerType);
                }
                if (value < 0 || value > 5) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_triggerType = value;
                return "";
            case "DECODER.MAX-SCAN-TIMEOUT":
                if (!isSet) {
                    // Stored in milliseconds but exchanged in seconds: SET 30 stores 30000, and
                    // GET divides back to 30, dropping any part of a second.
                    return String.valueOf(CameraConnector.param_timeout / 1000);
                }
                // The upper bound keeps value * 1000 within int range.
                if (value < 0 || value > Integer.MAX_VALUE / 1000) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_timeout = value * 1000;
                return "";
            case "BEEP.GOOD":
                if (!isSet) {
                    // Answered as count and pitch separated by a space, the same two arguments SET
                    // takes in val and val1.
                    return CameraConnector.numberOfBeeps + " " + CameraConnector.beepPitch;
                }
                // Both arguments must be valid. A missing val1 parses to -1 and rejects the whole
                // command, so both fields keep their old values.
                int pitch = parseValue(val1);
                if (value < 0 || value > 3 || pitch < 0 || pitch > 2) {
                    return INVALID_PARAM;
                }
                CameraConnector.numberOfBeeps = value;
                CameraConnector.beepPitch = pitch;
                return "";
            case "IMAGE.FORMAT":
                if (!isSet) {
                    return String.valueOf(CameraConnector.param_imageFormat);
                }
                if (value < 0 || value > 2) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_imageFormat = value;
                return "";
            case "IMAGE.QUALITY":
                if (!isSet) {
                    return String.valueOf(CameraConnector.param_jpegQuality);
                }
                if (value < 0 || value > 100) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_jpegQuality = value;
                return "";
            case "IMAGE.SIZE":
                if (!isSet) {
                    return String.valueOf(CameraConnector.param_imageSize);
                }
                if (value < 0 || value > 3) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_imageSize = value;
                return "";
            case "LIGHT.INTERNAL-ENABLE":
                if (!isSet) {
                    return CameraConnector.param_startWithFlash ? "ON" : "OFF";
                }
                // Only the exact upper-case words are accepted; for this setting the text itself
                // is checked, not parseValue's number.
                if (!val.equals("ON") && !val.equals("OFF")) {
                    return INVALID_PARAM;
                }
                CameraConnector.param_startWithFlash = val.equals("ON");
                return "";
            default:
                return NOT_HANDLED;
        }
    }

    /**
     * Puts the settings back to the values the fields start with; the COM settings only when
     * wholeDevice is set.
     */
    void resetSDK(boolean wholeDevice) {
        // A value of 1 sets only bit 0, so the array is rebuilt to match with only element 0 true,
        // just as run does for a SET of 1.
        CameraConnector.param_resultType = 1;
        for (int i = 0; i < CameraConnector.param_resultTypeArray.length; i++) {
            CameraConnector.param_resultTypeArray[i] = i == 0;
        }
        CameraConnector.param_triggerType = 2;
        // 60000 ms reads back as 60 through GET DECODER.MAX-SCAN-TIMEOUT.
        CameraConnector.param_timeout = 60000;
        CameraConnector.numberOfBeeps = 1;
        CameraConnector.beepPitch = 1;
        CameraConnector.param_imageFormat = 1;
        CameraConnector.param_jpegQuality = 50;
        CameraConnector.param_imageSize = 1;
        CameraConnector.param_startWithFlash = false;
        // These two are the only settings that can survive a reset.
        if (wholeDevice) {
            CameraConnector.param_dmcc_response = 0;
            CameraConnector.param_dmcc_header = 1;
        }
    }

    /**
     * The decimal number, or -1 when the value is missing or not one.
     */
    static int parseValue(String value) {
        // Integer.parseInt throws NumberFormatException for null as well as for bad text, so both
        // become -1. A literal "-1" also gives -1 and is rejected like a missing value.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}

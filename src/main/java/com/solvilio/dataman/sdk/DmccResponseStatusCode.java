/*
 * Holds the numeric codes used in replies. The first three are reply statuses; the rest are
 * single-bit flags that add up to a DATA.RESULT-TYPE value, such as 1 + 8 = 9 for the read string
 * plus the image.
 */
package com.solvilio.dataman.sdk;

/**
 * Status codes of command replies, and the result types with their DATA.RESULT-TYPE bits.
 */
enum DmccResponseStatusCode {
    NO_ERROR(0),
    INVALID_COMMAND(101),
    INVALID_PARAM_OR_MISSING_FEATURE(102),
    READ_STRING(1),
    XML_RESULT(2),
    XML_STATISTICS(4),
    IMAGE(8),
    IMAGE_GRAPHICS(16);

    private final int value;

    DmccResponseStatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Stand-in for the outside decoder library com.manateeworks, which no reachable registry serves.
 * Only the members the library calls. Licence registration is a stand-in that refuses every key;
 * decoding is handed on to ZXing.
 */
package com.manateeworks;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeScanner {

    public static class MWPoint {
        public float x;
        public float y;
    }

    public static class MWLocation {
        public MWPoint p1;
        public MWPoint p2;
        public MWPoint p3;
        public MWPoint p4;
    }

    public static class MWResult {
        public String text;
        public byte[] bytes;
        public int type;
        public int imageWidth;
        public int imageHeight;
        public MWLocation locationPoints;
    }

    /**
     * The licence check: every key is refused as invalid (-1).
     */
    public static int MWBregisterSDK(String key, Context context) {
        // The key and context are ignored, so even a valid key gets -1 here, whereas the real
        // library accepts a valid key.
        return -1;
    }

    /**
     * Scans a grey image, one byte a pixel row by row (the Y plane of an NV21 frame). Returns null
     * when no code is found.
     */
    public static MWResult MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result decoded;
        try {
            decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(gray, width, height, 0, 0, width, height, false))), hints);
        } catch (ReaderException e) {
            return null;
        }
        MWResult result = new MWResult();
        result.text = decoded.getText();
        result.bytes = decoded.getText().getBytes(StandardCharsets.UTF_8);
        result.type = symbologyType(decoded.getBarcodeFormat());
        result.imageWidth = width;
        result.imageHeight = height;
        ResultPoint[] points = decoded.getResultPoints();
        if (points != null && points.length > 0) {
            result.locationPoints = new MWLocation();
            result.locationPoints.p1 = point(points, 0);
            result.locationPoints.p2 = point(points, 1);
            result.locationPoints.p3 = point(points, 2);
            result.locationPoints.p4 = point(points, 3);
        }
        return result;
    }

    /**
     * A code with fewer than four points repeats its last one.
     */
    private static MWPoint point(ResultPoint[] points, int index) {
        ResultPoint source = points[Math.min(index, points.length - 1)];
        MWPoint point = new MWPoint();
        point.x = source.getX();
        point.y = source.getY();
        return point;
    }

    private static int symbologyType(BarcodeFormat format) {
        switch (format) {
            case DATA_MATRIX:
                return 1;
            case CODE_39:
                return 2;
            case RSS_14:
                return 3;
            case RSS_EXPANDED:
                return 4;
            case EAN_13:
                return 7;
            case EAN_8:
                return 8;
            case UPC_A:
                return 9;
            case UPC_E:
                return 10;
            case CODE_128:
                return 11;
            case PDF_417:
                return 12;
            case QR_CODE:
                return 13;
            case AZTEC:
                return 14;
            case ITF:
                return 15;
            case CODE_93:
                return 17;
            case CODABAR:
                return 18;
            case MAXICODE:
                return 29;
            default:
                return 0;
        }
    }
}

/*
 * Runs the camera side of the reader inside the host's preview container. The constructor builds a
 * RelativeLayout holding the overlay and the flash and zoom buttons, then posts it into the
 * container. startPartialScanner adds the preview surface and opens the camera with this object as
 * the frame callback; closeScanner undoes both. Every preview frame is kept as the last frame, but
 * a frame is decoded only while turnDecoder_ON_OFF has set PREVIEW. scanImage sends a loaded image
 * file down the same scanFrame path, which keeps the frame that gave a result and posts the result
 * to the connector on the UI thread.
 */
package com.solvilio.dataman.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.CameraManager;
import com.manateeworks.MWOverlay;

import java.io.IOException;

/**
 * The scanner view inside the connector's preview container: the camera preview with its
 * viewfinder, the flash and zoom buttons and the software trigger. Preview frames are decoded
 * while startingState is PREVIEW, and each result goes to cameraConnector.foundBarcode.
 */
class PartialView implements Camera.PreviewCallback {
    private static String TAG = "PartialView";

    enum State {
        STOPPED,
        PREVIEW
    }

    /**
     * Read when the preview starts, so a change takes effect at the next startPartialScanner.
     * Being static, the value is shared by every instance.
     */
    static boolean param_EnableFlash = true;
    static boolean param_EnableZoom = true;
    /**
     * Display rotation, 0-3, when the last frame was taken.
     */
    static int theLastFrameOrientation = 0;
    /**
     * The open camera is mounted at 270 degrees.
     */
    static boolean cameraOrientation270 = false;

    /**
     * Must be set before startPartialScanner, which reads param_showPreview from it, and before
     * any frame gives a result, since results are handed to it.
     */
    CameraConnector cameraConnector = null;
    /**
     * Only PREVIEW lets onPreviewFrame decode; while STOPPED, frames still arrive and are kept as
     * the last frame.
     */
    State startingState = State.STOPPED;
    /**
     * Holds the preview and its controls; it stays in the container while connected, so it can
     * take the hardware trigger's key events.
     */
    RelativeLayout rlCameraContainer;

    private final Activity activity;
    private final SurfaceView surfaceView;
    private final MWOverlay overlay;
    private final Button btnFlash;
    private final Button btnZoom;
    private RelativeLayout softTrigger = null;
    private boolean isFlashOn = false;

    /**
     * The preview size, read once the camera opens; every live frame is decoded with it.
     */
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Each frame is kept with the size it was taken at, because a loaded image can differ from the
     * preview size.
     */
    private byte[] lastFrame = null;
    private int lastFrameWidth = 0;
    private int lastFrameHeight = 0;
    private byte[] lastDecodedFrame = null;
    private int lastDecodedFrameWidth = 0;
    private int lastDecodedFrameHeight = 0;

    PartialView(Context context, final ViewGroup previewContainer, CommandBridge commandBridge) {
        activity = (Activity) context;
        rlCameraContainer = new RelativeLayout(context);
        surfaceView = new SurfaceView(context);
        overlay = new MWOverlay(context);
        // Stays hidden until the preview is started with param_showPreview set.
        overlay.setVisibility(View.GONE);
        rlCameraContainer.addView(overlay, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        btnFlash = new Button(context);
        btnFlash.setText(R.string.flash);
        btnFlash.setVisibility(View.GONE);
        btnFlash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                turnFlash_ON_OFF(!isFlashOn);
            }
        });
        RelativeLayout.LayoutParams flashParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flashParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        flashParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlCameraContainer.addView(btnFlash, flashParams);

        btnZoom = new Button(context);
        btnZoom.setText(R.string.zoom);
        btnZoom.setVisibility(View.GONE);
        btnZoom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CameraManager.get().zoomStep();
            }
        });
        RelativeLayout.LayoutParams zoomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        zoomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlCameraContainer.addView(btnZoom, zoomParams);

        // Attaching is posted to the UI thread, so the view is in the host's container only after
        // that runnable has run; the tests idle the main looper to let it run.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                previewContainer.addView(rlCameraContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    /**
     * Shows the preview and its controls and starts the camera. A hidden preview keeps a 1 pixel
     * surface, so the camera still delivers frames to decode.
     */
    void startPartialScanner() {
        boolean showPreview = cameraConnector.param_showPreview;
        int previewSize = showPreview ? ViewGroup.LayoutParams.MATCH_PARENT : 1;
        // Index 0 puts the surface beneath the overlay and buttons added earlier, so they draw
        // over the preview.
        rlCameraContainer.addView(surfaceView, 0, new RelativeLayout.LayoutParams(previewSize, previewSize));
        overlay.setVisibility(showPreview ? View.VISIBLE : View.GONE);
        btnFlash.setVisibility(param_EnableFlash ? View.VISIBLE : View.GONE);
        btnZoom.setVisibility(param_EnableZoom ? View.VISIBLE : View.GONE);
        if (softTrigger != null) {
            softTrigger.setVisibility(View.VISIBLE);
        }
        try {
            // This object is registered as the preview callback, so frames reach onPreviewFrame.
            // If opening fails, the frame size is not updated.
            CameraManager.get().openDriver(surfaceView.getHolder(), this);
        } catch (IOException e) {
            Log.e(TAG, "Camera not opened: " + e.getMessage());
            return;
        }
        Camera.Size size = CameraManager.get().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // Compared exactly with 270; any other mount angle leaves it false.
        cameraOrientation270 = CameraManager.get().getCameraOrientation() == 270;
    }

    void turnDecoder_ON_OFF(boolean toggle) {
        startingState = toggle ? State.PREVIEW : State.STOPPED;
    }

    /**
     * Stops and releases the camera and takes the preview and its controls away.
     */
    void closeScanner() {
        // Cleared so that the next flash click turns the torch on again.
        isFlashOn = false;
        // The camera is released on the calling thread at once, while the view changes wait for
        // the UI thread.
        CameraManager.get().closeDriver();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                rlCameraContainer.removeView(surfaceView);
                overlay.setVisibility(View.GONE);
                btnFlash.setVisibility(View.GONE);
                btnZoom.setVisibility(View.GONE);
                if (softTrigger != null) {
                    softTrigger.setVisibility(View.GONE);
                }
            }
        });
    }

    void turnFlash_ON_OFF(boolean toggle) {
        isFlashOn = toggle;
        btnFlash.setSelected(toggle);
        CameraManager.get().setTorch(toggle);
    }

    /**
     * Puts the trigger button over the preview, taking it from the view it was in before.
     */
    void setSoftTrigger(final RelativeLayout trigger) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A view can have only one parent, so addView would throw if the trigger were
                // still in its old layout.
                if (trigger.getParent() != null) {
                    ((ViewGroup) trigger.getParent()).removeView(trigger);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Kept hidden until startPartialScanner shows it. softTrigger is set only when
                // this runnable runs, so a start before then leaves the trigger hidden.
                trigger.setVisibility(View.GONE);
                rlCameraContainer.addView(trigger, params);
                softTrigger = trigger;
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Every frame is kept, decoded or not, so the last frame stays current even when the
        // decoder is off.
        lastFrame = data;
        lastFrameWidth = frameWidth;
        lastFrameHeight = frameHeight;
        theLastFrameOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (startingState == State.PREVIEW) {
            // Decoded with the preview size, not the array length. A frame without a result
            // reports nothing, and the next frame tries again.
            scanFrame(BarcodeScanner.MWBscanGrayscaleImage(data, frameWidth, frameHeight), false);
        }
    }

    /**
     * Scans an image file (PNG, JPEG or BMP) like a frame and keeps it as the last frame; a file
     * without a code, or that is no image, gives a bad read.
     */
    void scanImage(byte[] data, int length) {
        // decodeByteArray returns null for bytes that are not an image. In that case the last
        // frame stays unchanged and a null result reports a bad read.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
        BarcodeScanner.MWResult result = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] gray = new byte[width * height];
            for (int i = 0; i < pixels.length; i++) {
                // Luma from weights that sum to 1000: pure red 255 gives 255 * 299 / 1000 = 76,
                // and white gives 255. The gray array has the same layout as a camera frame's Y
                // plane, so toBitmap serves both.
                gray[i] = (byte) ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000);
            }
            lastFrame = gray;
            lastFrameWidth = width;
            lastFrameHeight = height;
            result = BarcodeScanner.MWBscanGrayscaleImage(gray, width, height);
        }
        scanFrame(result, true);
    }

    /**
     * Keeps the last frame as the decoded one when it gave a result, and hands the result to the
     * connector on the UI thread; a null result there is a bad read.
     */
    private void scanFrame(final BarcodeScanner.MWResult result, boolean reportBadRead) {
        // Only a successful frame replaces the decoded one, so getLastDecodedFrame keeps the image
        // of the last code across later empty frames.
        if (result != null) {
            lastDecodedFrame = lastFrame;
            lastDecodedFrameWidth = lastFrameWidth;
            lastDecodedFrameHeight = lastFrameHeight;
        }
        // Live frames without a code stay silent, while a loaded image always gets an answer, a
        // bad read when the result is null.
        if (result != null || reportBadRead) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    cameraConnector.foundBarcode(result);
                }
            });
        }
    }

    Bitmap getLastFrame() {
        return toBitmap(lastFrame, lastFrameWidth, lastFrameHeight);
    }

    Bitmap getLastDecodedFrame() {
        return toBitmap(lastDecodedFrame, lastDecodedFrameWidth, lastDecodedFrameHeight);
    }

    /**
     * A grey bitmap of a frame's first plane, one byte a pixel.
     */
    private static Bitmap toBitmap(byte[] frame, int width, int height) {
        if (frame == null) {
            return null;
        }
        // Only the first width * height bytes are read. For a 640x480 NV21 frame of 460800 bytes,
        // those are the 307200 Y bytes; the chroma after them is ignored.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int luminance = frame[i] & 0xFF;
            // & 0xFF reads the byte as 0 to 255, so a stored 0xFF gives white.
            pixels[i] = Color.rgb(luminance, luminance, luminance);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}

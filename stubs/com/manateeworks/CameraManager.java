/*
 * Stand-in for the outside library com.manateeworks, which no reachable registry serves: the
 * camera driver. Only the members the library calls; each hands on to android.hardware.Camera,
 * the device.
 */
package com.manateeworks;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
    public static boolean USE_FRONT_CAMERA = false;

    private static CameraManager cameraManager;
    private Camera camera;
    private int cameraOrientation;

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * Opens the first camera facing as USE_FRONT_CAMERA says and starts its preview on holder,
     * handing each frame to callback.
     */
    public void openDriver(SurfaceHolder holder, Camera.PreviewCallback callback) throws IOException {
        int facing = USE_FRONT_CAMERA ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera = Camera.open(i);
                cameraOrientation = info.orientation;
            }
        }
        if (camera == null) {
            throw new IOException("No camera facing " + facing);
        }
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(callback);
        camera.startPreview();
    }

    public void closeDriver() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The angle at which the open camera is mounted.
     */
    public int getCameraOrientation() {
        return cameraOrientation;
    }

    public Camera.Size getPreviewSize() {
        return camera.getParameters().getPreviewSize();
    }

    public void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /**
     * Steps the zoom by a quarter of its range, back to none after the largest.
     */
    public void zoomStep() {
        Camera.Parameters parameters = camera == null ? null : camera.getParameters();
        if (parameters != null && parameters.isZoomSupported()) {
            int step = Math.max(1, parameters.getMaxZoom() / 4);
            int zoom = parameters.getZoom() + step;
            parameters.setZoom(zoom > parameters.getMaxZoom() ? 0 : zoom);
            camera.setParameters(parameters);
        }
    }
}

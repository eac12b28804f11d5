package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for Play services' vision CameraSource (Play services are not on these machines): shows the platform
 * camera's preview on a surface and hands each preview frame to the detector.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private final Detector<?> detector;
    private int facing;
    private int width;
    private int height;
    private float fps;
    private String focusMode;
    private String flashMode;
    private Camera camera;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    /** Opens the camera facing the chosen way and starts its preview on the surface. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) return this;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) camera = Camera.open(id);
        }
        if (camera == null) throw new IOException("No camera facing " + facing);
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
            if (size != null) parameters.setPreviewSize(size.width, size.height);
            List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
            for (int i = 0; ranges != null && i < ranges.size(); i++) {
                int[] range = ranges.get(i);
                if (range[0] <= fps * 1000 && fps * 1000 <= range[1]) {
                    parameters.setPreviewFpsRange(range[0], range[1]);
                    break;
                }
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(focusMode)) parameters.setFocusMode(focusMode);
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) parameters.setFlashMode(flashMode);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
            Camera.Size preview = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback((data, cam) -> detector.receiveFrame(new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), preview.width, preview.height, ImageFormat.NV21).build()));
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        return this;
    }

    /** Stops the preview and frees the camera; start opens it again. */
    public void stop() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public void release() {
        stop();
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        /** 0 for the back camera, 1 for the front one. */
        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        /** The preview takes the camera's size closest to this. */
        public Builder setPreviewSize(int width, int height) {
            source.width = width;
            source.height = height;
            return this;
        }

        public Builder setFps(float fps) {
            source.fps = fps;
            return this;
        }

        /** A Camera.Parameters focus mode, used when the camera has it. */
        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        /** A Camera.Parameters flash mode, used when the camera has it; null leaves the camera's own. */
        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}

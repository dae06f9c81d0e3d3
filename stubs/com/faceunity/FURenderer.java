// Stand-in for FaceUnity's FURenderer (com.faceunity), which no registry serves. The beauty
// renderer and its native engine can't be had here: frames pass through unchanged.
package com.faceunity;

import android.content.Context;

public class FURenderer {

    public interface OnFUDebugListener {
        void onFpsChange(double fps, double renderTime);
    }

    private FURenderer() {
    }

    public static void initFURenderer(Context context) {
    }

    /**
     * @return the texture to show, here the one that came in
     */
    public int onDrawFrame(byte[] data, int texture, int width, int height) {
        return texture;
    }

    public void onSurfaceCreated() {
    }

    public void onSurfaceDestroyed() {
    }

    public void onCameraChange(int cameraFacing, int cameraOrientation) {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder maxFaces(int maxFaces) {
            return this;
        }

        public Builder inputTextureType(int inputTextureType) {
            return this;
        }

        public Builder setOnFUDebugListener(OnFUDebugListener listener) {
            return this;
        }

        public FURenderer build() {
            return new FURenderer();
        }
    }
}

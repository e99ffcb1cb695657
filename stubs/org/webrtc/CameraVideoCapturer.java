package org.webrtc;

/** Plain stand-in for the camera (see PeerConnectionFactory): it keeps which camera and format it captures. */
public class CameraVideoCapturer {

    private boolean frontFacing = true;
    private boolean capturing;
    private int width;
    private int height;
    private int framerate;

    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        capturing = true;
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void switchCamera() {
        frontFacing = !frontFacing;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }
}

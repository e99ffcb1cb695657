package org.webrtc;

/** Plain stand-in for the camera (see PeerConnectionFactory): it captures nothing and keeps which camera is in use. */
public class CameraVideoCapturer {

    private boolean frontFacing = true;

    public void startCapture(int width, int height, int framerate) {
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    public void stopCapture() {
    }

    public void switchCamera() {
        frontFacing = !frontFacing;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }
}

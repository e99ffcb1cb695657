/*
 * Adds the camera to the base call: createMedia starts a 1280x720, 30 fps capture and sends it as
 * a second track, incoming video tracks are drawn in the remote view, and the camera buttons act
 * on the same capturer.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import com.belbenor.voicechat.R;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStreamTrack;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/** The video call screen: the microphone and the camera, with a local and a remote view. */
public class VideoCallActivity extends CallActivity {

    /**
     * Package-visible; CallTest reads it to check the camera switch.
     */
    CameraVideoCapturer capturer;
    private SurfaceViewRenderer remoteView;

    @Override
    protected int layoutId() {
        return R.layout.activity_video_call;
    }

    @Override
    protected void createMedia() {
        // The base adds the microphone first; views can be found here because onCreate calls
        // createMedia after setContentView.
        super.createMedia();
        remoteView = findViewById(R.id.remote_video_view);
        findViewById(R.id.button_call_switch_camera).setOnClickListener(view -> onCameraSwitch());
        capturer = new CameraVideoCapturer();
        capturer.startCapture(1280, 720, 30);
        VideoTrack localTrack = factory.createVideoTrack("ARDAMSv0", capturer);
        localTrack.addSink(findViewById(R.id.local_video_view));
        peerConnection.addTrack(localTrack);
    }

    @Override
    protected void disposeMedia() {
        // Called by endCall only when a peer connection was made.
        capturer.stopCapture();
    }

    @Override
    public void onAddTrack(MediaStreamTrack track) {
        if (track instanceof VideoTrack) {
            runOnUiThread(() -> ((VideoTrack) track).addSink(remoteView));
        }
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        capturer.changeCaptureFormat(width, height, framerate);
    }

    @Override
    public void onCameraSwitch() {
        capturer.switchCamera();
    }
}

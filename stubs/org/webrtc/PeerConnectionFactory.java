package org.webrtc;

/**
 * Plain stand-in for the WebRTC media engine, which can't run here: it makes peer connections
 * and the tracks of the microphone and the camera, and moves no media.
 */
public class PeerConnectionFactory {

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id, CameraVideoCapturer capturer) {
        return new VideoTrack(id);
    }
}

package org.webrtc;

/** Stand-in (see PeerConnectionFactory): the microphone's track, or a remote one. */
public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }
}

package org.webrtc;

/** Stand-in (see PeerConnectionFactory): a track that can be switched on and off. */
public abstract class MediaStreamTrack {

    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean setEnabled(boolean enabled) {
        this.enabled = enabled;
        return true;
    }
}

package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Stand-in (see PeerConnectionFactory): the camera's track, or a remote one, and the views it shows in. */
public class VideoTrack extends MediaStreamTrack {

    private final List<SurfaceViewRenderer> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "video";
    }

    public void addSink(SurfaceViewRenderer sink) {
        sinks.add(sink);
        sink.setTrack(this);
    }
}

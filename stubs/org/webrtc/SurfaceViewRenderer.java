package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Plain stand-in for WebRTC's video renderer (see PeerConnectionFactory): it holds the track it shows. */
public class SurfaceViewRenderer extends View {

    private VideoTrack track;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setTrack(VideoTrack track) {
        this.track = track;
    }

    public VideoTrack getTrack() {
        return track;
    }
}

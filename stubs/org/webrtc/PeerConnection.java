package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in (see PeerConnectionFactory): it describes its tracks in an offer or answer, gathers one
 * candidate when the local description is set, and is connected once both descriptions are set
 * and a candidate of the other side is added. Its observer hears of every change at once.
 */
public class PeerConnection {

    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onAddTrack(MediaStreamTrack track);
    }

    private final Observer observer;
    private final String session = UUID.randomUUID().toString();
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean remoteCandidate;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track) {
        tracks.add(track);
    }

    public void createOffer(SdpObserver sdpObserver) {
        // The observer is called before this returns; in WebRTC the outcome arrives later, on the
        // library's own thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + session + " 2 IN IP4 localhost\r\ns=-\r\n");
        for (MediaStreamTrack track : tracks) {
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:- ").append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        local = description;
        sdpObserver.onSetSuccess();
        // Exactly one candidate is reported, synchronously and right after onSetSuccess; the
        // WebRTC engine gathers candidates on its own thread and may report several.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + session + " 1 udp 2122260223 localhost 9 typ host"));
        checkConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (description.type == SessionDescription.Type.ANSWER && (local == null || local.type != SessionDescription.Type.OFFER)) {
            sdpObserver.onSetFailure("An answer needs a local offer");
            return;
        }
        remote = description;
        sdpObserver.onSetSuccess();
        String kind = null;
        for (String line : description.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:- ")) {
                String id = line.substring(9);
                observer.onAddTrack("video".equals(kind) ? new VideoTrack(id) : new AudioTrack(id));
            }
        }
        checkConnected();
    }

    /**
     * The candidate's fields are never read: any candidate added marks the other side as reached,
     * and true is returned.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        checkConnected();
        return true;
    }

    private void checkConnected() {
        if (state == IceConnectionState.NEW && local != null && remote != null && remoteCandidate) {
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    public void close() {
        if (state != IceConnectionState.CLOSED) {
            state = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(state);
        }
    }
}

package org.webrtc;

/** Stand-in (see PeerConnectionFactory): the outcome of making or setting a description. */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}

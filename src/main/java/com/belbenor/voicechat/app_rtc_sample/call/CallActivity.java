/*
 * Sets up a call in a fixed order: layout and buttons, then the peer connection and local media,
 * then trust for the room server, then the join. The second side to join sends an offer, and
 * offers, answers and ICE candidates travel as JSON through RoomClient and are applied in
 * onMessage. Every exit (hang-up, bye, room or SDP error, lost ICE, onDestroy) goes through
 * endCall, which runs once. Subclasses give the layout and may add media in createMedia and stop
 * it in disposeMedia.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belbenor.voicechat.R;
import com.belbenor.voicechat.app_rtc_sample.web_rtc.Certification;
import com.belbenor.voicechat.app_rtc_sample.web_rtc.RoomClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * What the video and voice call screens share: it joins the room named by the extra
 * "org.appspot.apprtc.ROOMID", runs one peer connection with the other side through the room
 * server, and ends with 112 when the call had connected, else -112.
 */
public abstract class CallActivity extends AppCompatActivity implements OnCallEvents, RoomClient.Events, PeerConnection.Observer, SdpObserver {

    public static final String EXTRA_ROOMID = "org.appspot.apprtc.ROOMID";
    public static final int CONNECTED_FLAG = 112, ERROR_FLAG = -112;
    private static final String TAG = "CallActivity";

    protected PeerConnectionFactory factory;
    protected PeerConnection peerConnection;
    private AudioTrack audioTrack;
    private RoomClient roomClient;
    private TextView statusView;
    private Button micButton;
    private boolean micEnabled = true;
    /**
     * Set on the first ICE CONNECTED and never cleared, so a call that connected and then dropped
     * still ends with CONNECTED_FLAG.
     */
    private boolean connected = false;
    /**
     * Makes endCall run once; it is reached again from onDestroy after finish.
     */
    private boolean ended = false;

    protected abstract int layoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String roomId = getIntent().getStringExtra(EXTRA_ROOMID);
        // Ends before any view or connection exists: roomClient and peerConnection are still null,
        // so endCall only sets ERROR_FLAG and finishes, and the later onDestroy call returns at
        // the ended check.
        if (roomId == null || roomId.isEmpty()) {
            Log.e(TAG, "no room id");
            endCall();
            return;
        }
        setContentView(layoutId());
        statusView = findViewById(R.id.call_status);
        micButton = findViewById(R.id.button_call_toggle_mic);
        micButton.setOnClickListener(view -> onToggleMic());
        findViewById(R.id.button_call_disconnect).setOnClickListener(view -> onCallHangUp());
        statusView.setText("Connecting…");
        // The factory and peer connection must exist before createMedia, which adds tracks to
        // them.
        factory = new PeerConnectionFactory();
        peerConnection = factory.createPeerConnection(this);
        createMedia();
        // Trust is set before RoomClient is made so its HTTPS requests accept the shipped
        // certificate; on failure roomClient stays null, so endCall skips leave.
        try {
            Certification.setCertificates(this);
        } catch (Exception e) {
            onRoomError(e.toString());
            return;
        }
        roomClient = new RoomClient(getString(R.string.room_server_url), roomId, this);
        roomClient.join();
    }

    /** Adds the local tracks to the peer connection: the microphone here. */
    protected void createMedia() {
        audioTrack = factory.createAudioTrack("ARDAMSa0");
        peerConnection.addTrack(audioTrack);
    }

    /** Stops what createMedia started. */
    protected void disposeMedia() {
    }

    @Override
    public void onCallHangUp() {
        endCall();
    }

    @Override
    public boolean onToggleMic() {
        micEnabled = !micEnabled;
        // The first call turns the mic off and returns false; the track stays in the connection,
        // only disabled.
        audioTrack.setEnabled(micEnabled);
        micButton.setText(micEnabled ? "Mic on" : "Mic off");
        return micEnabled;
    }

    private void endCall() {
        if (ended) {
            return;
        }
        ended = true;
        // Leaves the room before closing the peer connection; leave also stops RoomClient from
        // reporting, so events already queued never reach the screen.
        if (roomClient != null) {
            roomClient.leave();
        }
        if (peerConnection != null) {
            peerConnection.close();
            disposeMedia();
        }
        setResult(connected ? CONNECTED_FLAG : ERROR_FLAG);
        finish();
    }

    @Override
    protected void onDestroy() {
        endCall();
        super.onDestroy();
    }

    @Override
    public void onJoined(boolean initiator) {
        statusView.setText(initiator ? "Calling…" : "Waiting for the other side…");
        // Only the initiator offers; the other side answers from onMessage when the offer arrives.
        if (initiator) {
            peerConnection.createOffer(this);
        }
    }

    @Override
    public void onMessage(JSONObject message) throws JSONException {
        switch (message.getString("type")) {
            case "offer":
                // The remote offer must be set before createAnswer; the answer comes back in
                // onCreateSuccess and is sent from there.
                peerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.OFFER, message.getString("sdp")));
                peerConnection.createAnswer(this);
                break;
            case "answer":
                peerConnection.setRemoteDescription(this, new SessionDescription(SessionDescription.Type.ANSWER, message.getString("sdp")));
                break;
            case "candidate":
                // label was sent as text by onIceCandidate; JSONObject.getInt coerces it back,
                // e.g. "0" to 0.
                peerConnection.addIceCandidate(new IceCandidate(message.getString("id"), message.getInt("label"), message.getString("candidate")));
                break;
            case "bye":
                Log.e(TAG, "the other side left");
                endCall();
                break;
        }
    }

    @Override
    public void onRoomError(String description) {
        Log.e(TAG, "room error: " + description);
        endCall();
    }

    @Override
    public void onCreateSuccess(SessionDescription description) {
        // Serves both offer and answer: the canonical form is the lowercase "offer" or "answer"
        // that onMessage switches on at the other side.
        send(new String[]{"type", description.type.canonicalForm(), "sdp", description.description});
        peerConnection.setLocalDescription(this, description);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        onRoomError(error);
    }

    @Override
    public void onSetFailure(String error) {
        onRoomError(error);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Posted to the main thread, where the room events and endCall also run; sdpMLineIndex
        // travels as text, e.g. 0 as "0".
        runOnUiThread(() -> send(new String[]{"type", "candidate", "id", candidate.sdpMid, "label", String.valueOf(candidate.sdpMLineIndex), "candidate", candidate.sdp}));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        runOnUiThread(() -> {
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                connected = true;
                statusView.setText("Connected");
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED || state == PeerConnection.IceConnectionState.FAILED) {
                endCall();
            }
        });
    }

    @Override
    public void onAddTrack(MediaStreamTrack track) {
    }

    /**
     * fields alternate key and value: {"type","candidate","id","audio"} becomes
     * {"type":"candidate","id":"audio"}.
     */
    private void send(String[] fields) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                message.put(fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        roomClient.send(message);
    }
}

/*
 * Talks to the room server through HTTP calls under serverUrl. join, send and leave run in call
 * order on one sender thread, and after a successful join a second thread keeps polling for the
 * other side's messages until leave. Each callback goes through post, which runs it on the main
 * thread and drops it once closed is set, so Events hear nothing after leave. A failed request is
 * logged and reported as onRoomError.
 */
package com.belbenor.voicechat.app_rtc_sample.web_rtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One side's link to a room on the room server: it joins the room, passes messages (offer, answer,
 * candidates) to the other side and hears the other side's, and leaves. Network work runs on its
 * own threads; events come on the main thread.
 */
public class RoomClient {

    public interface Events {
        /** The initiator is the second to join: the other side is already waiting. */
        void onJoined(boolean initiator);

        void onMessage(JSONObject message) throws JSONException;

        void onRoomError(String description);
    }

    private static final String TAG = "RoomClient";
    private final String serverUrl;
    private final String roomId;
    private final Events events;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a send queued after join runs after join has set clientId, and leave's
     * request follows every earlier send.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(RoomClient::daemon);
    /**
     * Written by the join task, read by the poll thread and the sender tasks.
     */
    private volatile String clientId;
    /**
     * Set by leave on the caller's thread; it ends the poll loop after its current request and
     * mutes post.
     */
    private volatile boolean closed;

    public RoomClient(String serverUrl, String roomId, Events events) {
        this.serverUrl = serverUrl;
        this.roomId = roomId;
        this.events = events;
    }

    public void join() {
        sender.execute(() -> {
            try {
                // Empty POST body; the reply names this client and says whether it is the
                // initiator.
                JSONObject joined = new JSONObject(request("POST", "/join/" + roomId, ""));
                clientId = joined.getString("client_id");
                boolean initiator = joined.getBoolean("initiator");
                post(() -> events.onJoined(initiator));
                // Polling starts only after clientId is set, since each poll path contains it.
                daemon(this::poll).start();
            } catch (IOException | JSONException e) {
                fail(e);
            }
        });
    }

    public void send(JSONObject message) {
        sender.execute(() -> {
            try {
                request("POST", "/message/" + roomId + "/" + clientId, message.toString());
            } catch (IOException e) {
                fail(e);
            }
        });
    }

    /** Leaves the room; the other side hears "bye". Nothing more is reported after this. */
    public void leave() {
        closed = true;
        sender.execute(() -> {
            try {
                // No id means the join never succeeded, so there is nothing to leave.
                if (clientId != null) {
                    request("POST", "/leave/" + roomId + "/" + clientId, "");
                }
            } catch (IOException e) {
                Log.e(TAG, "leave failed", e);
            }
        });
        // shutdown still lets the queued tasks run, this leave included.
        sender.shutdown();
    }

    private void poll() {
        while (!closed) {
            try {
                // A 204 gives null and the loop asks again; a read past 10 s throws
                // SocketTimeoutException, an IOException, which stops polling and reports an
                // error.
                String message = request("GET", "/poll/" + roomId + "/" + clientId, null);
                if (message != null) {
                    JSONObject json = new JSONObject(message);
                    post(() -> {
                        try {
                            events.onMessage(json);
                        } catch (JSONException e) {
                            events.onRoomError("Bad message: " + e.getMessage());
                        }
                    });
                }
            } catch (IOException | JSONException e) {
                fail(e);
                return;
            }
        }
    }

    private void post(Runnable event) {
        mainHandler.post(() -> {
            // Checked when the event runs on the main thread, not when posted, so events queued
            // before leave are dropped too.
            if (!closed) {
                event.run();
            }
        });
    }

    private void fail(Exception e) {
        Log.e(TAG, "room " + roomId, e);
        post(() -> events.onRoomError(e.toString()));
    }

    /** Sends one request; the reply's body, or null when the server had nothing (204). */
    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        connection.setRequestMethod(method);
        // Timeouts are in ms: 5 s to connect, 10 s to read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // A null body (the poll GET) sends nothing; an empty string still opens the output stream
        // for the POST.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_NO_CONTENT) {
            return null;
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException(method + " " + path + ": HTTP " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, TAG);
        thread.setDaemon(true);
        return thread;
    }
}

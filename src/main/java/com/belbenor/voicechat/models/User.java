package com.belbenor.voicechat.models;

/**
 * A node of the matchmaking queue: the user's permanent uid, the temp uid that names the room,
 * the uid of the user who claimed it, and whether it is still waiting.
 */
public class User {

    private String uid_perm;
    private String uid_temp;
    private String otheruid;
    private boolean waiting;

    public User() {
    }

    public User(String uid_perm, String uid_temp, String otheruid, boolean waiting) {
        this.uid_perm = uid_perm;
        this.uid_temp = uid_temp;
        this.otheruid = otheruid;
        this.waiting = waiting;
    }

    public String getUid_perm() {
        return uid_perm;
    }

    public String getUid_temp() {
        return uid_temp;
    }

    public String getOtheruid() {
        return otheruid;
    }

    public boolean isWaiting() {
        return waiting;
    }
}

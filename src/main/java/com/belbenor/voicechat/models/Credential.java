/*
 * A plain sign-up record with public fields and an empty constructor, the shape a data mapper
 * fills when reading it back.
 */
package com.belbenor.voicechat.models;

/** A sign-up, stored at waitingusers/credentials/<perm_uid>. */
public class Credential {

    public String email;
    public String name;
    public String gender;

    public Credential() {
    }

    public Credential(String email, String name, String gender) {
        this.email = email;
        this.name = name;
        this.gender = gender;
    }
}

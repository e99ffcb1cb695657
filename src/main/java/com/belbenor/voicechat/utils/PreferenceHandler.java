package com.belbenor.voicechat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings: the permanent user id, whether the policy agreement is still to be
 * shown, and whether the intro was seen. They are kept in SharedPreferences, so they last across
 * screens and launches.
 */
public class PreferenceHandler {

    private final SharedPreferences preferences;

    public PreferenceHandler(Context context) {
        preferences = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
    }

    public String getUID() {
        return preferences.getString("uid", "default");
    }

    public void setUID(String uid) {
        preferences.edit().putString("uid", uid).apply();
    }

    public boolean showAgreementDialog() {
        return preferences.getBoolean("show_agreement", true);
    }

    public void insertAgreement(boolean showAgreement) {
        preferences.edit().putBoolean("show_agreement", showAgreement).apply();
    }

    public void setIntro(boolean seen) {
        preferences.edit().putBoolean("intro_seen", seen).apply();
    }
}

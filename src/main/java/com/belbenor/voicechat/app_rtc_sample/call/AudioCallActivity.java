package com.belbenor.voicechat.app_rtc_sample.call;

import com.belbenor.voicechat.R;

/** The voice call screen: the microphone only, so it has no camera to switch or format. */
public class AudioCallActivity extends CallActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_audio_call;
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
    }

    @Override
    public void onCameraSwitch() {
    }
}

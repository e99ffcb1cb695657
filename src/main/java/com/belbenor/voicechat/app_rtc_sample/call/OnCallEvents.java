package com.belbenor.voicechat.app_rtc_sample.call;

/**
 * Call control interface for container activity.
 */
public interface OnCallEvents {
  /**
   * The activity hosting the call controls implements these callbacks.
   */
  public void onCallHangUp();
  public boolean onToggleMic();
  /**
   * The width and height are in pixels.
   */
  void onCaptureFormatChange(int width, int height, int framerate);
  void onCameraSwitch();
}

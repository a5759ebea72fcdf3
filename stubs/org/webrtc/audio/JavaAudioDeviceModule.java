// Stand-in for Google's Android WebRTC SDK (org.webrtc.audio), not served by Maven Central:
// no audio output. The builder collects its settings and callbacks into the module, which plays nothing
// and so never calls them.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

/**
 * Module that keeps the builder's settings and callbacks but plays no audio, so it never calls any
 * callback, unlike the SDK module, which drives an AudioTrack and reports to them.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String errorMessage);

    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

    void onWebRtcAudioTrackError(String errorMessage);
  }

  public interface AudioTrackStateCallback {
    void onWebRtcAudioTrackStart();

    void onWebRtcAudioTrackStop();
  }

  public static class AudioSamples {
    private final int audioFormat;
    private final byte[] data;

    AudioSamples(int audioFormat, byte[] data) {
      this.audioFormat = audioFormat;
      this.data = data;
    }

    public int getAudioFormat() { return audioFormat; }

    public byte[] getData() { return data; }
  }

  public interface PlaybackSamplesReadyCallback {
    void onWebRtcAudioTrackSamplesReady(AudioSamples samples);
  }

  public static class Builder {
    private AudioAttributes audioAttributes;
    private boolean useStereoOutput;
    private boolean useLowLatency;
    private boolean enableVolumeLogger;
    private AudioTrackErrorCallback errorCallback;
    private AudioTrackStateCallback stateCallback;
    private PlaybackSamplesReadyCallback samplesCallback;

    private Builder() {}

    public Builder setAudioAttributes(AudioAttributes audioAttributes) { this.audioAttributes = audioAttributes; return this; }

    public Builder setUseStereoOutput(boolean useStereoOutput) { this.useStereoOutput = useStereoOutput; return this; }

    public Builder setUseLowLatency(boolean useLowLatency) { this.useLowLatency = useLowLatency; return this; }

    public Builder setEnableVolumeLogger(boolean enableVolumeLogger) { this.enableVolumeLogger = enableVolumeLogger; return this; }

    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) { this.errorCallback = callback; return this; }

    public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) { this.stateCallback = callback; return this; }

    public Builder setPlaybackSamplesReadyCallback(PlaybackSamplesReadyCallback callback) { this.samplesCallback = callback; return this; }

    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(this); }
  }

  final AudioAttributes audioAttributes;
  final boolean useStereoOutput;
  final boolean useLowLatency;
  final boolean enableVolumeLogger;
  final AudioTrackErrorCallback errorCallback;
  final AudioTrackStateCallback stateCallback;
  final PlaybackSamplesReadyCallback samplesCallback;

  private JavaAudioDeviceModule(Builder builder) {
    audioAttributes = builder.audioAttributes;
    useStereoOutput = builder.useStereoOutput;
    useLowLatency = builder.useLowLatency;
    enableVolumeLogger = builder.enableVolumeLogger;
    errorCallback = builder.errorCallback;
    stateCallback = builder.stateCallback;
    samplesCallback = builder.samplesCallback;
  }

  /**
   * The context is ignored here; the SDK builder uses it to reach the system audio service.
   */
  public static Builder builder(Context context) { return new Builder(); }

  /**
   * Does nothing, unlike the SDK, which frees the native audio module.
   */
  @Override
  public void release() {}
}

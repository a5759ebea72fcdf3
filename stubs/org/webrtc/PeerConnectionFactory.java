// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// the builders only collect their arguments; createPeerConnection always returns a new PeerConnection.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Factory whose builder setters ignore their arguments and whose initialize and dispose do
 * nothing, unlike the SDK, which loads its native library and frees native resources.
 */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) { return new Builder(); }

    public static class Builder {
      private Builder() {}

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private Builder() {}

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { return this; }

    public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) { return this; }

    public Builder setVideoEncoderFactory(VideoEncoderFactory encoderFactory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  private PeerConnectionFactory() {}

  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(rtcConfig, observer);
  }

  public void dispose() {}
}

// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// accepts its EGL context and flags and encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}

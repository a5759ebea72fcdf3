// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// accepts its EGL context and decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}

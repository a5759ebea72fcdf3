// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// no EGL; create() hands out an inert context that renderers accept.
package org.webrtc;

public interface EglBase {
  interface Context {}

  static EglBase create() {
    Context context = new Context() {};
    return new EglBase() {
      @Override public Context getEglBaseContext() { return context; }
      @Override public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}

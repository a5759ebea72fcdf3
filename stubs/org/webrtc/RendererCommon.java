// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// the renderer's scaling modes and its (here empty) event interface.
package org.webrtc;

public final class RendererCommon {
  private RendererCommon() {}

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

  public interface RendererEvents {}
}

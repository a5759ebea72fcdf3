// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a track is its kind and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  private volatile boolean enabled = true;

  MediaStreamTrack() {}

  public boolean enabled() { return enabled; }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }
}

// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// holds the track a transceiver receives on.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
}

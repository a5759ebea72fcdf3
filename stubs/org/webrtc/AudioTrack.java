// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a received audio track (enabled flag only, no samples).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack() {}
}

// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a local candidate, as its SDP attribute value ("candidate:... typ host ...").
package org.webrtc;

public class IceCandidate {
  public final String sdp;

  IceCandidate(String sdp) { this.sdp = sdp; }
}

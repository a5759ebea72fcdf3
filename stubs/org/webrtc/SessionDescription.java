// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// an SDP text and whether it is an offer or an answer.
package org.webrtc;

public class SessionDescription {
  public enum Type { OFFER, ANSWER }

  final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}

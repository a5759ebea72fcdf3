// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// callbacks for createOffer and set{Local,Remote}Description (Java, so String and String? overrides both fit).
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}

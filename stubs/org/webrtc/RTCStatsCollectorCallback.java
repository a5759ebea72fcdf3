// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// receives the report from PeerConnection.getStats.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}

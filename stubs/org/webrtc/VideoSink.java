// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// receiver of decoded video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}

// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a frame reduced to its rotated size (no pixel buffer).
package org.webrtc;

public class VideoFrame {
  private final int rotatedWidth;
  private final int rotatedHeight;

  VideoFrame(int rotatedWidth, int rotatedHeight) {
    this.rotatedWidth = rotatedWidth;
    this.rotatedHeight = rotatedHeight;
  }

  public int getRotatedWidth() { return rotatedWidth; }

  public int getRotatedHeight() { return rotatedHeight; }
}

// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// appears only as an observer parameter.
package org.webrtc;

public class MediaStream {
  MediaStream() {}
}

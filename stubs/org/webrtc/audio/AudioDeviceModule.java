// Stand-in for Google's Android WebRTC SDK (org.webrtc.audio), not served by Maven Central:
// the audio device module type the factory builder takes.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}

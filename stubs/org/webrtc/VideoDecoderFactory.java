// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// marker type for what the factory builder accepts; no codecs.
package org.webrtc;

public interface VideoDecoderFactory {}

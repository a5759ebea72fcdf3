// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// empty constraints; the stand-in's createOffer ignores them.
package org.webrtc;

public class MediaConstraints {}

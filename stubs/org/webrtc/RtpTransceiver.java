// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a transceiver is its kind, its direction and a receiver whose track matches the kind.
package org.webrtc;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;

    public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
  }

  final MediaStreamTrack.MediaType mediaType;
  final RtpTransceiverDirection direction;
  private final RtpReceiver receiver;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction) {
    this.mediaType = mediaType;
    this.direction = direction;
    this.receiver = new RtpReceiver(
        mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? new VideoTrack() : new AudioTrack());
  }

  public RtpReceiver getReceiver() { return receiver; }
}

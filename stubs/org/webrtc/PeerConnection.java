// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a peer connection with no network and no media. It answers on the calling thread: createOffer
// builds an SDP from the added transceivers and data channels (codec lines, plus candidates made up
// from the ICE configuration with RFC 5737 documentation addresses), setLocalDescription reports
// those candidates and the end of gathering, setRemoteDescription announces the transceivers'
// tracks and, for an answer with as many m-lines as the offer, goes CONNECTED and opens the data
// channels (channels created later open at once). Its far end is the PC agent stand-in, through
// StandInLink under the answer's "o=" session id: it is told when channels open, what text the app
// sends on them and when the connection closes, and sends text back; when the agent drops the
// session it goes DISCONNECTED. getStats reports what the stand-in counted, the candidates of both
// descriptions and, once connected, the pair ICE nominates: the highest-priority candidate of each side, so
// its type and protocol are those the transport policy and ICE servers let into the offer.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }

  public enum BundlePolicy { BALANCED, MAXBUNDLE }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum IceTransportsType { ALL, RELAY }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  public static class IceServer {
    final List<String> urls;
    final String username;
    final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

    public static Builder builder(List<String> urls) { return new Builder(urls); }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

      public Builder setUsername(String username) { this.username = username; return this; }

      public Builder setPassword(String password) { this.password = password; return this; }

      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    /**
     * The SDK's RTCConfiguration starts this at 50, not 0.
     */
    public int audioJitterBufferMaxPackets; // 0: not set (the stand-in has no jitter buffer)
    public boolean audioJitterBufferFastAccelerate;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = new ArrayList<>(iceServers); }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onConnectionChange(PeerConnectionState newState);

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

    void onTrack(RtpTransceiver transceiver);
  }

  private final RTCConfiguration config;
  private final Observer observer;
  private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<DataChannel> dataChannels = new ArrayList<>();
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private boolean gathered;
  private boolean tracksAnnounced;
  private boolean connected;
  private String linkSession; // the answer's o= session id, the name under StandInLink
  private boolean closed;

  PeerConnection(RTCConfiguration config, Observer observer) {
    this.config = config;
    this.observer = observer;
  }

  public synchronized SessionDescription getLocalDescription() { return localDescription; }

  public synchronized RtpTransceiver addTransceiver(
      MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver transceiver = new RtpTransceiver(mediaType,
        init == null ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : init.direction);
    // Unlike the SDK, adding a transceiver here never calls onRenegotiationNeeded.
    transceivers.add(transceiver);
    return transceiver;
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel;
    boolean open;
    synchronized (this) {
      if (closed) return null;
      channel = new DataChannel(label, init == null ? new DataChannel.Init() : init, this);
      dataChannels.add(channel);
      open = connected;
    }
    if (open) openChannel(channel, StandInLink.remote(linkSession()));
    return channel;
  }

  /**
   * This calls sdpObserver before returning, on the caller's thread; the SDK creates the offer on
   * its signaling thread and calls the observer from there.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    String sdp;
    synchronized (this) { sdp = closed ? null : buildOffer(); }
    if (sdp == null) sdpObserver.onCreateFailure("PeerConnection is closed");
    else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    List<String> candidates = new ArrayList<>();
    String error = null;
    boolean gather = false;
    synchronized (this) {
      if (closed) error = "PeerConnection is closed";
      else if (sdp == null || sdp.description == null) error = "no session description";
      else {
        localDescription = sdp;
        gather = !gathered;
        gathered = true;
        for (String line : sdp.description.split("\r?\n")) {
          if (line.startsWith("a=candidate:")) candidates.add(line.substring(2));
        }
      }
    }
    if (error != null) {
      sdpObserver.onSetFailure(error);
      return;
    }
    // No onSignalingChange is sent here, but the SDK reports HAVE_LOCAL_OFFER when a local offer
    // is set; the gathering callbacks below also run on the caller's thread.
    sdpObserver.onSetSuccess();
    if (!gather) return;
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    for (String candidate : candidates) observer.onIceCandidate(new IceCandidate(candidate));
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    List<RtpTransceiver> announce = Collections.emptyList();
    String error;
    synchronized (this) {
      error = closed ? "PeerConnection is closed"
          : sdp == null || sdp.description == null || !sdp.description.contains("m=") ? "no media in session description"
          : sdp.type == SessionDescription.Type.ANSWER && localDescription == null ? "answer without a local offer"
          : sdp.type == SessionDescription.Type.ANSWER
              && mLines(sdp.description) != mLines(localDescription.description) ? "answer m-lines do not match the offer"
          : null;
      if (error == null) {
        remoteDescription = sdp;
        if (!tracksAnnounced) {
          tracksAnnounced = true;
          announce = new ArrayList<>(transceivers);
        }
      }
    }
    if (error != null) {
      sdpObserver.onSetFailure(error);
      return;
    }
    sdpObserver.onSetSuccess();
    for (RtpTransceiver transceiver : announce) observer.onTrack(transceiver);
    if (sdp.type == SessionDescription.Type.ANSWER) connect(originSessionId(sdp.description));
  }

  // The answer is applied: bind to the agent's session, go CONNECTED and open the channels.
  private void connect(String session) {
    List<DataChannel> channels;
    synchronized (this) {
      if (connected || closed) return;
      connected = true;
      linkSession = session;
      channels = new ArrayList<>(dataChannels);
    }
    StandInLink.Remote remote = session == null ? null : StandInLink.bind(session, this);
    // Only CONNECTED is reported. The SDK also goes through CONNECTING and reports ICE connection
    // state changes, which this stub never sends.
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
    for (DataChannel channel : channels) openChannel(channel, remote);
  }

  private void openChannel(DataChannel channel, StandInLink.Remote remote) {
    if (channel.state() != DataChannel.State.CONNECTING) return;
    channel.setState(DataChannel.State.OPEN);
    if (remote != null) remote.onOpen(channel.label);
  }

  private synchronized String linkSession() { return linkSession; }

  // The open channel with this label, the latest created first.
  synchronized DataChannel channel(String label) {
    for (int i = dataChannels.size() - 1; i >= 0; i--) {
      DataChannel channel = dataChannels.get(i);
      if (channel.label.equals(label) && channel.state() == DataChannel.State.OPEN) return channel;
    }
    return null;
  }

  // The agent dropped the session (StandInLink.drop): DISCONNECTED, and every channel closes.
  void lose() {
    List<DataChannel> channels;
    synchronized (this) {
      if (!connected || closed) return;
      connected = false;
      linkSession = null;
      channels = new ArrayList<>(dataChannels);
    }
    for (DataChannel channel : channels) channel.setState(DataChannel.State.CLOSED);
    observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
  }

  // A video frame the agent sent: handed to the received video track's sinks (false without one).
  boolean deliverVideoFrame(int width, int height) {
    VideoTrack track = null;
    synchronized (this) {
      if (!connected || closed) return false;
      for (RtpTransceiver transceiver : transceivers) {
        if (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
          track = (VideoTrack) transceiver.getReceiver().track();
          break;
        }
      }
    }
    if (track == null) return false;
    track.deliverFrame(new VideoFrame(width, height));
    return true;
  }

  // A text message the app sent on a channel goes to the agent's side of the session.
  void sentText(String label, String text) {
    StandInLink.Remote remote = StandInLink.remote(linkSession());
    if (remote != null) remote.onMessage(label, text);
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    long timestampUs = System.currentTimeMillis() * 1000L;
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    synchronized (this) {
      String local = localDescription == null ? null
          : candidateStats(stats, timestampUs, localDescription.description, "local-candidate", "L");
      String remote = remoteDescription == null ? null
          : candidateStats(stats, timestampUs, remoteDescription.description, "remote-candidate", "R");
      if (connected && local != null && remote != null) {
        Map<String, Object> pair = new HashMap<>();
        pair.put("state", "succeeded");
        pair.put("nominated", true);
        pair.put("localCandidateId", local);
        pair.put("remoteCandidateId", remote);
        stats.put("P0", new RTCStats(timestampUs, "candidate-pair", "P0", pair));
      }
      for (int mid = 0; mid < transceivers.size(); mid++) {
        RtpTransceiver transceiver = transceivers.get(mid);
        boolean video = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
        String kind = video ? "video" : "audio";
        Map<String, Object> members = new HashMap<>();
        members.put("kind", kind);
        members.put("mid", String.valueOf(mid));
        String mimeType = remoteDescription == null ? null : firstCodec(remoteDescription.description, kind);
        if (mimeType != null) {
          String codecId = "C" + mid;
          stats.put(codecId, new RTCStats(timestampUs, "codec", codecId,
              Collections.<String, Object>singletonMap("mimeType", mimeType)));
          members.put("codecId", codecId);
        }
        if (video) {
          VideoTrack track = (VideoTrack) transceiver.getReceiver().track();
          members.put("framesReceived", track.framesDelivered());
          members.put("framesDecoded", track.framesDelivered());
          if (track.framesDelivered() > 0) {
            members.put("frameWidth", track.lastWidth());
            members.put("frameHeight", track.lastHeight());
          }
        }
        String id = "I" + mid;
        stats.put(id, new RTCStats(timestampUs, "inbound-rtp", id, members));
      }
      for (int i = 0; i < dataChannels.size(); i++) {
        DataChannel channel = dataChannels.get(i);
        Map<String, Object> members = new HashMap<>();
        members.put("label", channel.label);
        members.put("state", channel.state().name().toLowerCase(Locale.ROOT));
        members.put("messagesSent", (long) channel.sent().size());
        members.put("bytesSent", channel.bytesSent());
        members.put("messagesReceived", channel.messagesReceived());
        members.put("bytesReceived", channel.bytesReceived());
        String id = "D" + i;
        stats.put(id, new RTCStats(timestampUs, "data-channel", id, members));
      }
    }
    callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats));
  }

  // One entry per "a=candidate:" line of the description; returns the id of the highest-priority one, or null.
  private static String candidateStats(
      Map<String, RTCStats> stats, long timestampUs, String sdp, String type, String prefix) {
    String best = null;
    long bestPriority = -1;
    int index = 0;
    for (String line : sdp.split("\r?\n")) {
      if (!line.startsWith("a=candidate:")) continue;
      String[] parts = line.split(" ");
      Map<String, Object> members = new HashMap<>();
      members.put("protocol", parts[2]);
      members.put("address", parts[4]);
      members.put("port", Integer.parseInt(parts[5]));
      members.put("candidateType", parts[7]);
      String id = prefix + index++;
      stats.put(id, new RTCStats(timestampUs, type, id, members));
      long priority = Long.parseLong(parts[3]);
      if (priority > bestPriority) {
        best = id;
        bestPriority = priority;
      }
    }
    return best;
  }

  public void close() {
    List<DataChannel> channels;
    String session;
    synchronized (this) {
      if (closed) return;
      closed = true;
      channels = new ArrayList<>(dataChannels);
      session = linkSession;
    }
    for (DataChannel channel : channels) channel.close();
    StandInLink.Remote remote = StandInLink.remote(session);
    if (session != null) StandInLink.unbind(session, this);
    if (remote != null) remote.onClose();
  }

  /**
   * This only closes. The SDK's dispose also frees the native connection and its transceivers,
   * senders and receivers.
   */
  public void dispose() { close(); }

  private String buildOffer() {
    StringBuilder sdp = new StringBuilder();
    sdp.append("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    int sections = transceivers.size() + (dataChannels.isEmpty() ? 0 : 1);
    if (sections > 0) {
      sdp.append("a=group:BUNDLE");
      for (int mid = 0; mid < sections; mid++) sdp.append(' ').append(mid);
      sdp.append("\r\n");
    }
    for (int mid = 0; mid < transceivers.size(); mid++) {
      RtpTransceiver transceiver = transceivers.get(mid);
      boolean video = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96 98 102 104\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
      appendTransport(sdp, mid);
      sdp.append("a=").append(transceiver.direction.name().replace("_", "").toLowerCase(Locale.ROOT))
          .append("\r\na=rtcp-mux\r\n");
      // The SDK offers what its decoder factories take; decoding nothing, the stand-in offers H.265 too.
      if (video) {
        sdp.append("a=rtpmap:96 VP8/90000\r\na=rtpmap:98 VP9/90000\r\na=rtpmap:102 H264/90000\r\n")
            .append("a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n")
            .append("a=rtpmap:104 H265/90000\r\n");
      } else {
        sdp.append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
      }
    }
    if (!dataChannels.isEmpty()) {
      sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
      appendTransport(sdp, transceivers.size());
      sdp.append("a=sctp-port:5000\r\n");
    }
    return sdp.toString();
  }

  // Bundled sections share one transport, so the candidates go in the first section only.
  private void appendTransport(StringBuilder sdp, int mid) {
    sdp.append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:stnd\r\na=ice-pwd:standinstandinstandin0\r\n")
        .append("a=setup:actpass\r\na=mid:").append(mid).append("\r\n");
    if (mid != 0) return;
    // The SDK's first offer has no a=candidate lines, since gathering only starts at
    // setLocalDescription; this stub writes its made-up candidates into the offer itself, and
    // setLocalDescription later replays them from that text.
    for (String candidate : candidates()) sdp.append("a=").append(candidate).append("\r\n");
    sdp.append("a=end-of-candidates\r\n");
  }

  // A host candidate unless relay-only, a srflx one if a STUN server is set, a relay one if a TURN server is.
  private List<String> candidates() {
    boolean stun = false;
    boolean turn = false;
    for (IceServer server : config.iceServers) {
      for (String url : server.urls) {
        if (url.startsWith("stun:") || url.startsWith("stuns:")) stun = true;
        if (url.startsWith("turn:") || url.startsWith("turns:")) turn = true;
      }
    }
    List<String> out = new ArrayList<>();
    if (config.iceTransportsType != IceTransportsType.RELAY) {
      out.add("candidate:1 1 udp 2122260223 192.0.2.10 50000 typ host");
      if (stun) out.add("candidate:2 1 udp 1686052607 198.51.100.20 50001 typ srflx raddr 192.0.2.10 rport 50000");
    }
    if (turn) out.add("candidate:3 1 udp 41885439 203.0.113.30 50002 typ relay raddr 198.51.100.20 rport 50001");
    return out;
  }

  private static int mLines(String sdp) {
    int count = 0;
    for (String line : sdp.split("\r?\n")) if (line.startsWith("m=")) count++;
    return count;
  }

  // <sess-id> of "o=<username> <sess-id> <sess-version> IN IP4 <address>", or null.
  private static String originSessionId(String sdp) {
    for (String line : sdp.split("\r?\n")) {
      if (!line.startsWith("o=")) continue;
      String[] parts = line.substring(2).split(" ");
      return parts.length > 1 ? parts[1] : null;
    }
    return null;
  }

  // "video/H264" for the first rtpmap of the first m=<kind> section, or null.
  private static String firstCodec(String sdp, String kind) {
    boolean inSection = false;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) inSection = line.startsWith("m=" + kind + " ");
      else if (inSection && line.startsWith("a=rtpmap:") && line.indexOf(' ') > 0) {
        return kind + "/" + line.substring(line.indexOf(' ') + 1).split("/")[0];
      }
    }
    return null;
  }
}

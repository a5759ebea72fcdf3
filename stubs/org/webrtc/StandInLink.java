// Part of the stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central.
// This class is NOT in the real SDK: it is the far end of a stand-in PeerConnection, the hook that
// the in-process PC agent stand-in (cloud.miridex.lume.standin.HelioStandIn) uses in place of a
// network. A session is named by the <sess-id> of the answer's "o=" line: the agent attach()es its
// Remote under that name before it answers the offer; the PeerConnection that sets that answer binds
// itself to the name, then tells the Remote when each data channel opens, what the app sends on it
// (text messages) and when it closes; the agent send()s text back on a channel by its label, and
// sendFrame()s video frames (their size only) on the received video track.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInLink {
  /** The agent's side of one session. Called on the thread that acts on the app's PeerConnection. */
  public interface Remote {
    void onOpen(String label);

    void onMessage(String label, String text);

    void onClose();
  }

  private static final Map<String, Remote> remotes = new ConcurrentHashMap<>();
  private static final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();

  private StandInLink() {}

  public static void attach(String session, Remote remote) { remotes.put(session, remote); }

  public static void detach(String session) {
    remotes.remove(session);
    peers.remove(session);
  }

  /** Delivers a text message on the session's channel `label`; false unless that channel is open. */
  public static boolean send(String session, String label, String text) {
    PeerConnection peer = peers.get(session);
    DataChannel channel = peer == null ? null : peer.channel(label);
    if (channel == null || channel.state() != DataChannel.State.OPEN) return false;
    channel.receive(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    return true;
  }

  /** Delivers one video frame of this size on the session's received video track; false unless connected. */
  public static boolean sendFrame(String session, int width, int height) {
    PeerConnection peer = peers.get(session);
    return peer != null && peer.deliverVideoFrame(width, height);
  }

  static Remote bind(String session, PeerConnection peer) {
    peers.put(session, peer);
    return remotes.get(session);
  }

  static void unbind(String session, PeerConnection peer) { peers.remove(session, peer); }

  /** The session's network is gone: its PeerConnection goes DISCONNECTED and its channels close; the name is freed. */
  public static void drop(String session) {
    PeerConnection peer = peers.get(session);
    detach(session);
    if (peer != null) peer.lose();
  }

  static Remote remote(String session) { return session == null ? null : remotes.get(session); }
}

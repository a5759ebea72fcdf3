// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// no transport. A channel starts CONNECTING and is opened by its PeerConnection once connected; it
// refuses sends unless OPEN, keeps what it sent and hands text messages to its PeerConnection for the
// agent stand-in (see StandInLink), and tells its observer about state changes and received messages.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmits = -1;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  final String label;
  final Init init;
  private final PeerConnection owner;
  private final List<Buffer> sent = new ArrayList<>();
  private State state = State.CONNECTING;
  private Observer observer;
  private long bytesSent;
  private long messagesReceived;
  private long bytesReceived;

  DataChannel(String label, Init init, PeerConnection owner) {
    this.label = label;
    this.init = init;
    this.owner = owner;
  }

  public synchronized void registerObserver(Observer observer) { this.observer = observer; }

  public synchronized void unregisterObserver() { observer = null; }

  public synchronized State state() { return state; }

  public boolean send(Buffer buffer) {
    ByteBuffer copy;
    synchronized (this) {
      if (state != State.OPEN) return false;
      copy = ByteBuffer.allocate(buffer.data.remaining());
      copy.put(buffer.data.duplicate()).flip();
      sent.add(new Buffer(copy, buffer.binary));
      bytesSent += copy.remaining();
    }
    if (!buffer.binary) owner.sentText(label, StandardCharsets.UTF_8.decode(copy.duplicate()).toString());
    return true;
  }

  public void close() {
    if (state() == State.CLOSED) return;
    setState(State.CLOSING);
    setState(State.CLOSED);
  }

  void setState(State newState) {
    Observer current;
    synchronized (this) {
      if (state == newState) return;
      state = newState;
      current = observer;
    }
    if (current != null) current.onStateChange();
  }

  void receive(Buffer buffer) {
    Observer current;
    synchronized (this) {
      messagesReceived++;
      bytesReceived += buffer.data.remaining();
      current = observer;
    }
    if (current != null) current.onMessage(buffer);
  }

  synchronized List<Buffer> sent() { return new ArrayList<>(sent); }

  synchronized long bytesSent() { return bytesSent; }

  synchronized long messagesReceived() { return messagesReceived; }

  synchronized long bytesReceived() { return bytesReceived; }
}

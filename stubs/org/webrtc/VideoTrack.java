// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a received video track that keeps its sinks and hands them every frame delivered to it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
  private long framesDelivered;
  private int lastWidth;
  private int lastHeight;

  VideoTrack() {}

  public void addSink(VideoSink sink) { ((CopyOnWriteArrayList<VideoSink>) sinks).addIfAbsent(sink); }

  public void removeSink(VideoSink sink) { sinks.remove(sink); }

  void deliverFrame(VideoFrame frame) {
    synchronized (this) {
      framesDelivered++;
      lastWidth = frame.getRotatedWidth();
      lastHeight = frame.getRotatedHeight();
    }
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }

  synchronized long framesDelivered() { return framesDelivered; }

  synchronized int lastWidth() { return lastWidth; }

  synchronized int lastHeight() { return lastHeight; }
}

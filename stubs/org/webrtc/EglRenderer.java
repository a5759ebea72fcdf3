// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// no GL drawing; it keeps its render listeners and tells them when a frame is presented.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EglRenderer {
  public interface RenderListener {
    void onFrameRendered(long timestampNs);
  }

  private final List<RenderListener> listeners = new CopyOnWriteArrayList<>();

  EglRenderer() {}

  public void addRenderListener(RenderListener listener) { listeners.add(listener); }

  public void removeRenderListener(RenderListener listener) { listeners.remove(listener); }

  void frameRendered(long timestampNs) {
    for (RenderListener listener : listeners) listener.onFrameRendered(timestampNs);
  }
}

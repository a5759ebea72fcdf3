// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a plain SurfaceView that draws nothing. Between init() and release() each frame it receives counts as
// presented: its private eglRenderer (read by reflection in the app) tells its listeners.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private final EglRenderer eglRenderer = new EglRenderer();
  private volatile boolean initialized;

  public SurfaceViewRenderer(Context context) { super(context); }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    initialized = true;
  }

  public void release() { initialized = false; }

  public void setEnableHardwareScaler(boolean enabled) {}

  public void setMirror(boolean mirror) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  public void clearImage() {}

  @Override
  public void onFrame(VideoFrame frame) {
    if (initialized) eglRenderer.frameRendered(System.nanoTime());
  }
}

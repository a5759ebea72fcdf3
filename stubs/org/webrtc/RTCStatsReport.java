// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// a timestamp and the stats objects keyed by id.
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RTCStatsReport {
  private final long timestampUs;
  private final Map<String, RTCStats> stats;

  public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = Collections.unmodifiableMap(new LinkedHashMap<>(stats));
  }

  public double getTimestampUs() { return timestampUs; }

  public Map<String, RTCStats> getStatsMap() { return stats; }
}

// Stand-in for Google's Android WebRTC SDK (org.webrtc), not served by Maven Central:
// one stats object: timestamp, type, id and its members.
package org.webrtc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RTCStats {
  private final long timestampUs;
  private final String type;
  private final String id;
  private final Map<String, Object> members;

  public RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
    this.timestampUs = timestampUs;
    this.type = type;
    this.id = id;
    this.members = Collections.unmodifiableMap(new LinkedHashMap<>(members));
  }

  public double getTimestampUs() { return timestampUs; }

  public String getType() { return type; }

  public String getId() { return id; }

  public Map<String, Object> getMembers() { return members; }
}

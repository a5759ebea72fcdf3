package cloud.miridex.lume

/** Session id and SDP answer returned for one WebRTC offer. */
data class OfferAnswer(val sessionId: String, val sdpAnswer: String)

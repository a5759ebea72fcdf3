/*
 * Names five receiver measurement kinds: FPS, bitrate, decode, buffer, loss.
 */
package cloud.miridex.lume

enum class ReceiverMetric { FPS, BITRATE, DECODE, BUFFER, LOSS }

package cloud.miridex.lume

/** Somme des carrés et nombre d'échantillons d'un tampon PCM 16 bits. */
data class Pcm16Energy(val sumSquares: Double, val sampleCount: Long)

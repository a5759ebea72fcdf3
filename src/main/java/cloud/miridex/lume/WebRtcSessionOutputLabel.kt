package cloud.miridex.lume

import android.media.AudioDeviceInfo

/** Nom lisible d'une sortie audio (diagnostic). */
private fun AudioDeviceInfo.label(): String = "${type}:${productName}"

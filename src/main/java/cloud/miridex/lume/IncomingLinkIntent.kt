package cloud.miridex.lume

import android.content.Intent
import android.os.Bundle

/** Save and immediately neutralise incoming deep-link extras so redelivery cannot replay them. */
internal fun takeIncomingLinkIntent(intent: Intent?, inbox: IncomingLinkInbox): IncomingOffer? {
    if (intent?.action != Intent.ACTION_VIEW) return null
    val offer = inbox.offer(intent.dataString)
    intent.data = null
    intent.replaceExtras(null as Bundle?)
    intent.clipData = null
    intent.selector = null
    return offer
}

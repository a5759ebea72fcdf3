/*
 * Shares the given text through the system share sheet: a plain-text ACTION_SEND intent carrying
 * it as EXTRA_TEXT is wrapped in a titled chooser and started from the held context.
 */
package cloud.miridex.lume

import android.content.Context
import android.content.Intent

private class ShareInviteText(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(text: String) {
        val share = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(share, "Partager l’invitation"))
    }
}

/*
 * Stores the field as the current pairing input; a null argument clears it.
 */
package cloud.miridex.lume

import android.widget.EditText

internal class FriendsGuestPairingInputHandler(
    private val activity: MainActivity
) : (EditText?) -> Unit {

    override fun invoke(text: EditText?) {
        activity.pairingCodeInput = text
    }
}

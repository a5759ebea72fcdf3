/*
 * Text watcher that turns edits in a field holding a fixed sentinel into remote key and text
 * input. After each edit it reports the change to the activity, then puts the field back to just
 * the sentinel with the cursor at its end. The shared resetting flag stops that rewrite from being
 * reported as a new edit.
 */
package cloud.miridex.lume

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class KeyboardSentinelWatcher(
    private val resetting: Ref.BooleanRef,
    private val activity: MainActivity,
    private val sentinel: String,
    private val editField: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(value: Editable?) {
        // The setText below fires this watcher again, and that nested call returns here at once.
        if (resetting.element) return
        val value = value?.toString().orEmpty()
        if (value.isEmpty()) {
            // le sentinelle a été effacé : on envoie l'effacement
            activity.sendFriendAwareInput(DesktopTouchContract.key("Backspace"))
        } else {
            // tout texte ajouté au-delà du sentinelle est envoyé par morceaux
            val typed = value.replaceFirst(sentinel, "")
            if (typed.isNotEmpty()) {
                for (chunk in DesktopTouchContract.textChunks(typed)) {
                    activity.sendFriendAwareInput(DesktopTouchContract.text(chunk))
                }
            }
        }
        // This runs for every non-nested edit, including the empty case, so the field always goes
        // back to exactly the sentinel.
        resetting.element = true
        editField.setText(sentinel)
        editField.setSelection(sentinel.length)
        resetting.element = false
    }
}

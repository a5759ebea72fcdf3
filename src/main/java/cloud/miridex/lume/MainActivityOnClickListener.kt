/*
 * Adapts a dialog click to MainActivity.confirmDialogClick. It forwards the scope, texts, target,
 * session and generation captured at construction, along with the dialog and button index.
 */
package cloud.miridex.lume

import android.content.DialogInterface

internal class MainActivityOnClickListener(
    private val activity: MainActivity,
    private val scope: AndroidSessionPreferenceScope,
    private val text: String,
    private val label: String,
    private val target: ConnectionTarget?,
    private val session: WebRtcSession?,
    private val generation: Long
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) =
        MainActivity.confirmDialogClick(activity, scope, text, label, target, session, generation, di, i)
}

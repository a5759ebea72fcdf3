/*
 * Empties the secret field when the user picks a different step-up method, keeping the last chosen
 * position in a shared Ref.IntRef.
 */
package cloud.miridex.lume

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import kotlin.jvm.internal.Ref

class MethodSpinnerListener(
    private val selectedMethod: Ref.IntRef,
    private val secret: EditText,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // Picking the position already stored keeps the typed text, so only a real switch wipes it
        // and text typed for one method is not carried over to another.
        if (position != selectedMethod.element) {
            secret.setText("")
            selectedMethod.element = position
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}

/*
 * Shows a scrollable card that drives one lab test run at a time, identified by the id passed to
 * begin. Callers send status and instruction text for that run. An instruction carrying an
 * evidence key reveals a field for a latency in milliseconds measured outside the app. Submitting
 * passes run id, key and value to the measure callback, and the stop button passes the run id to
 * stop; the owner assigns both callbacks. Updates for any other run id are ignored, and end hides
 * the panel.
 */
package cloud.miridex.lume

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible

internal class LabCampaignPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs) {
    /**
     * Returns true when the value was accepted; only then is the field cleared.
     */
    var measure: (String, String, Double) -> Boolean = { _, _, _ -> false }
    var stop: (String) -> Unit = {}
    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; val m = LumeMenuChrome.dp(context, 14); setPadding(m, m, m, m) }
    private val status = LumeMenuChrome.title(context, "", 17f)
    private val instruction = LumeMenuChrome.subtitle(context, "")
    private val input = EditText(context).apply { hint = "Écart photo en ms"; contentDescription = "Mesure externe de latence en millisecondes"; setSingleLine(); inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL; setTextColor(LumeMenuChrome.title); setHintTextColor(LumeMenuChrome.secondary) }
    private val submit = LumeMenuChrome.button(this, "Enregistrer la mesure") {
        // A decimal comma is accepted, so "12,5" becomes 12.5; text that does not parse yields
        // null and shows the error.
        val id = slot; val latency = input.text.toString().trim().replace(',', '.').toDoubleOrNull()
        if (isVisible && !busy && runId.isNotBlank() && id != null) {
            if (latency != null && latency.isFinite() && latency >= 0.0) { if (measure(runId, id, latency)) { input.text.clear(); input.error = null } }
            else input.error = "Saisis un nombre fini, positif ou nul"
        }
    }
    /**
     * busy is set before stop is called, so repeated taps are ignored until begin starts a new
     * run.
     */
    private val stopButton = LumeMenuChrome.button(this, "Arrêter le test") { if (isVisible && !busy && runId.isNotBlank()) { busy = true; updateStop(); stop(runId) } }
    private var runId = ""; private var slot: String? = null; private var busy = false
    init { background = LumeMenuChrome.card(context); addView(column); column.addView(status); column.addView(instruction); column.addView(input); column.addView(submit); column.addView(stopButton); slot(null) }
    fun begin(id: String, text: String) { require(id.isNotBlank()); runId = id; busy = false; input.text.clear(); input.error = null; slot(null); status.text = text; instruction.text = "Garde l’application ouverte et la scène en mouvement."; updateStop(); isVisible = true; scrollTo(0, 0) }
    fun status(id: String, text: String) { if (id == runId) status.text = text }
    /**
     * A null key hides the measurement field; switching to a different key clears any pending
     * input.
     */
    fun instruction(id: String, text: String, evidenceKey: String? = null) { if (id == runId) { instruction.text = text; slot(evidenceKey) } }
    fun end(id: String) { if (id == runId) { runId = ""; slot(null); isVisible = false } }
    // The measurement field and its button are shown only while a measurement key is expected.
    private fun slot(id: String?) { if (slot != id) { input.text.clear(); input.error = null }; slot = id; input.isVisible = id != null; submit.isVisible = input.isVisible }
    private fun updateStop() { stopButton.isEnabled = !busy; stopButton.text = if (busy) "Arrêt demandé…" else "Arrêter le test" }
}

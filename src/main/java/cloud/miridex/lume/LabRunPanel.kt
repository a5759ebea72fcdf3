/*
 * Shows a running test's progress from an `FpsTestState`. The four views are created once in
 * `init`, and `render` only changes the text and toggles button visibility. While running, only
 * cancel shows; once finished, report and back replace it.
 */
package cloud.miridex.lume

import android.content.Context
import android.widget.LinearLayout

/** Shows the state of the active FPS test. */
internal class LabRunPanel(context: Context) : LumeMenuPanel(context) {
    var cancel: () -> Unit = {}
    var report: () -> Unit = {}
    var back: () -> Unit = {}
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(LumeMenuChrome.dp(context, 20), LumeMenuChrome.dp(context, 12),
            LumeMenuChrome.dp(context, 20), LumeMenuChrome.dp(context, 12))
    }
    private val progress = LumeMenuChrome.subtitle(context, "")
    private val cancelButton = LumeMenuChrome.button(this, "Annuler le test") { cancel() }
    private val reportButton = LumeMenuChrome.button(this, "Ajouter au rapport") { report() }
    private val backButton = LumeMenuChrome.button(this, "Retour au Labo") { back() }

    init {
        background = LumeMenuChrome.panelBackground()
        addView(column)
        column.addView(progress)
        column.addView(cancelButton)
        column.addView(reportButton)
        column.addView(backButton)
    }

    fun render(state: FpsTestState) {
        progress.text = context.getString(R.string.lab_fps_progress,
            state.elapsedMs / 1_000, state.message + if (state.finished) "\n${state.cleanup}" else "")
        cancelButton.visibility = if (state.finished) GONE else VISIBLE
        reportButton.visibility = if (state.finished) VISIBLE else GONE
        backButton.visibility = if (state.finished) VISIBLE else GONE
    }

    /**
     * Meant to run after `render`: it focuses cancel while that button is visible, otherwise back.
     */
    fun focusAction() {
        (if (cancelButton.visibility == VISIBLE) cancelButton else backButton).requestFocus()
    }
}

/*
 * Runs a modal dialog where the user drafts a touch mode and pointer speed, tries them on a live
 * preview, and commits them through the apply callback. open binds the flow to the current owner()
 * value and snapshots the TouchContext. Every later handler first calls current(), which tears the
 * flow down when the dialog is gone or owner() has changed. close resets all draft state and bumps
 * epoch so stale dismiss listeners do nothing.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

class TouchSettingsFlow(
    context: Context,
    private val owner: () -> Any?,
    private val state: () -> TouchContext?,
    private val apply: (TouchChoices) -> String,
    private val closed: () -> Unit,
    private val observeKey: (KeyEvent) -> Unit = {},
) {
    internal val panel = LumeFormPanel(context)
    val preview = TouchPreview(context)
    private val dialog = Dialog(context, R.style.Theme_Lume_Dialog)
    private var bound: Any? = null
    private var epoch = 0L
    private var offered = emptyList<AndroidSessionControlMode>()
    private var speeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    private var initial: TouchChoices? = null
    private var mode: Spinner? = null
    private var speed: Spinner? = null
    private var discard = false

    init {
        dialog.setContentView(panel)
        dialog.setCanceledOnTouchOutside(false)
        // B/Back and A are consumed on both key down and key up but act only on ACTION_UP, so one
        // press triggers once; A clicks the focused view only if it is enabled, and other keys
        // fall through to the dialog.
        dialog.setOnKeyListener { _, code, event ->
            observeKey(event)
            when (code) {
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK -> {
                    if (event.action == KeyEvent.ACTION_UP) requestClose()
                    true
                }
                KeyEvent.KEYCODE_BUTTON_A -> {
                    if (event.action == KeyEvent.ACTION_UP)
                        dialog.currentFocus?.takeIf { it.isEnabled }?.performClick()
                    true
                }
                else -> false
            }
        }
    }

    fun isShowing() = dialog.isShowing

    // A missing spinner gives position -1, so getOrElse falls back to CLICK and ×1, as it does for
    // any out-of-range position.
    private fun choices() = TouchChoices(
        offered.getOrElse(mode?.selectedItemPosition ?: -1) { AndroidSessionControlMode.CLICK },
        speeds.getOrElse(speed?.selectedItemPosition ?: -1) { 1f },
    )

    // A stale flow is closed with restore false, so closed() is not called from here.
    private fun current(): Boolean {
        if (isShowing() && bound != null && bound == owner()) return true
        close(false)
        return false
    }

    fun open() {
        close(false)
        bound = owner() ?: return
        val context = state() ?: return
        initial = context.current
        offered = context.allowed.toList()
        // The normalized current speed joins the fixed list; if it is not already there it becomes
        // a seventh entry, and sorting keeps every entry ascending.
        speeds = (listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f) +
            normalizePointerSpeed(context.current.speed)).distinct().sorted()
        // With no allowed modes, open returns here without showing the dialog or building the
        // panel.
        if (offered.isEmpty()) return
        val serial = ++epoch
        // Only a dismissal of this opening closes the flow; later openings bump the epoch.
        dialog.setOnDismissListener { if (epoch == serial) { close(); closed() } }
        dialog.show()
        // The window is sized after show(); it takes the screen minus 20 dp of width and 48 dp of
        // height, capped at 720 by 760 dp.
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val metrics = panel.resources.displayMetrics
            setLayout(
                minOf(metrics.widthPixels - panel.dp(20), panel.dp(720)),
                minOf(metrics.heightPixels - panel.dp(48), panel.dp(760)),
            )
        }

        panel.page("Tactile et pointeur", context.scope + if (context.remembered)
            " · mémorisé à Appliquer"
        else " · cette session seulement")
        panel.message(
            "Choisis puis essaie ici. Le PC et le profil restent inchangés jusqu’à Appliquer. " +
                "La manette physique n’est pas masquée par ce choix.",
        )
        mode = panel.choice(
            "Mode tactile",
            offered.map {
                if (it == AndroidSessionControlMode.CLICK) "Pavé tactile relatif"
                else "Manette virtuelle"
            },
            offered.indexOf(context.current.mode),
        )
        // Falls back to index 2, the ×1 entry.
        speed = panel.choice(
            "Vitesse du pointeur",
            speeds.map { "×$it" },
            speeds.indexOf(context.current.speed).takeIf { it >= 0 } ?: 2,
        )
        panel.message(
            "La vitesse concerne le pavé tactile relatif, pas les sticks physiques ni le stylet. " +
                "×1 conserve l’accélération habituelle de Lume.",
        )

        val hint = TextView(panel.context).apply {
            setTextSize(15f)
            setTextColor(LumeMenuChrome.secondary)
        }
        preview.layoutParams = LinearLayout.LayoutParams(-1, panel.dp(240))
        preview.onMessage = { hint.text = it }
        panel.addLocalView(preview)
        panel.addLocalView(hint)

        // Each selection change enables the speed spinner only in CLICK mode and reconfigures the
        // preview with the new draft.
        val refresh = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: android.view.View?,
                position: Int,
                id: Long,
            ) {
                if (!current()) return
                val draft = choices()
                speed?.isEnabled = draft.mode == AndroidSessionControlMode.CLICK
                preview.configure(draft)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        mode?.onItemSelectedListener = refresh
        speed?.onItemSelectedListener = refresh
        // Configures the preview once directly, so it matches the opening selection without
        // waiting for a selection event.
        preview.configure(choices())

        panel.button("Appliquer", primary = true, accept = true) {
            if (!current()) return@button
            val latest = state()
            val draft = choices()
            // Nothing is applied if the context is gone, its scope changed, the chosen mode is no
            // longer allowed, or its current values differ from the snapshot taken at opening or
            // at the last successful apply.
            if (latest == null || latest.scope != context.scope ||
                draft.mode !in latest.allowed || latest.current != initial
            ) {
                panel.notice(
                    "Le contexte ou les commandes ont changé. Ferme puis rouvre ce panneau ; " +
                        "brouillon conservé, rien appliqué.",
                )
                return@button
            }
            // If apply throws, a fixed message replaces its result and the draft stays in the
            // spinners.
            val result = runCatching { apply(draft) }.getOrElse {
                "Application non confirmée. Brouillon conservé ; vérifie le profil avant de recommencer."
            }
            // Re-snapshotting makes the applied draft count as unchanged in requestClose; if
            // state() is now null, the previous snapshot is kept.
            initial = state()?.current ?: initial
            panel.notice(result)
        }
        panel.button("Rétablir le brouillon tactile") {
            if (!current()) return@button
            // If the default mode is not offered, indexOf gives -1 and the first mode is selected
            // instead.
            mode?.setSelection(offered.indexOf(context.defaults.mode).coerceAtLeast(0))
            speed?.setSelection(
                speeds.indexOf(context.defaults.speed).takeIf { it >= 0 } ?: 2,
            )
            panel.notice(
                "Valeurs tactiles initiales dans le brouillon. Appliquer ne changera ni qualité, " +
                    "ni audio, ni gyroscope.",
            )
        }
        panel.message(
            "Le clavier et le clic secondaire ont des boutons visibles dans Commandes. " +
                "Aucun mode doigt direct ni réglage de pression du stylet n’est ajouté ici.",
        )
        panel.button("Retour") { requestClose() }
        panel.focusEntry()
    }

    // An unchanged draft closes at once; otherwise the first call adds a warning and an abandon
    // button, and later calls do nothing until close resets discard.
    fun requestClose() {
        if (!current()) return
        if (choices() == initial) {
            close()
        } else if (!discard) {
            discard = true
            panel.notice("Le brouillon tactile n’est pas appliqué. Continue ou abandonne-le.")
            panel.button("Abandonner le brouillon") { close() }
        }
    }

    // Bumping epoch first makes this opening's dismiss listener a no-op, so dismiss() below does
    // not run close or closed() a second time; closed() runs only when restore is true. Spinner
    // listeners are detached before the panel is cleared.
    fun close(restore: Boolean = true) {
        val wasShowing = isShowing()
        ++epoch
        bound = null
        initial = null
        discard = false
        preview.onMessage = { }
        preview.cancel()
        mode?.onItemSelectedListener = null
        speed?.onItemSelectedListener = null
        mode = null
        speed = null
        panel.clear()
        if (wasShowing) {
            dialog.dismiss()
            if (restore) closed()
        }
    }
}

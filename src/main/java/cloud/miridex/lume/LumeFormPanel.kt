package cloud.miridex.lume

import android.content.Context
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

/**
 * Formulaire des dialogues (Pro, réveil, tactile, manette) : une page à la fois, avec texte,
 * champs, listes, cases et boutons. Rien n'est enregistré dans l'état de la vue : clear() efface
 * les saisies et les secrets avant de retirer les vues.
 */
internal class LumeFormPanel(context: Context) : LumeMenuPanel(context) {
    /** Tant qu'une demande tourne, saisies et boutons d'envoi (accept, remote) sont bloqués. */
    var busy = false
        set(value) {
            field = value
            refreshState()
        }

    /** Vrai dès qu'un champ, une liste ou une case de la page diffère de sa valeur initiale. */
    val dirty: Boolean
        get() = entries.any { it.changed() }

    /** Bumped on every clear(); button actions only run under the revision they were created in. */
    private var revision = 0L
    /** Set by uncertain(): the page's send buttons stay off until the next page. */
    private var unsure = false
    private var feedback: TextView? = null

    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(24))
    }
    private val actions = mutableListOf<Action>()
    private val entries = mutableListOf<Entry>()
    private val sensitiveContent = mutableListOf<View>()

    private class Action(val view: View, val sends: Boolean, val accept: Boolean)

    /** A page input and how to tell whether the user changed it. */
    private class Entry(val view: View, val changed: () -> Boolean)

    init {
        isFillViewport = true
        background = LumeMenuChrome.panelBackground()
        addView(body)
        isSaveEnabled = false
    }

    fun clear() = clear(keepFocus = false)

    private fun clear(keepFocus: Boolean) {
        // Wipe entered text and shown content before dropping the views.
        revision += 1L
        entries.forEach { (it.view as? EditText)?.setText("") }
        entries.clear()
        sensitiveContent.forEach { item ->
            (item as? TextView)?.text = ""
            (item as? android.widget.ImageView)?.setImageDrawable(null)
        }
        sensitiveContent.clear()
        actions.clear()
        feedback = null
        busy = false
        unsure = false
        body.removeAllViews()
        if (!keepFocus) LumeMenuChrome.forgetFocus(this)
    }

    /**
     * Starts from clear(), so buttons from the previous page stop responding. keepFocus keeps the
     * focus memory, for a page redrawn in place (focusEntry() then returns to the same item).
     */
    fun page(title: String, description: String?, keepFocus: Boolean = false) {
        clear(keepFocus)
        body.addView(LumeMenuChrome.header(context, title, description.orEmpty()))
        val message = LumeMenuChrome.subtitle(context, "").apply {
            textSize = 15f
            setTextColor(LumeMenuChrome.amberSoft)
            setPadding(0, 0, 0, dp(8))
            visibility = View.GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(message)
        feedback = message
        if (!keepFocus) scrollTo(0, 0)
    }

    /**
     * Does nothing until page() has created the feedback line.
     */
    fun notice(text: String) = feedback?.run {
        this.text = text
        visibility = View.VISIBLE
    } ?: Unit

    fun message(text: String) {
        body.addView(LumeMenuChrome.subtitle(context, text).apply {
            textSize = 16f
            setPadding(0, dp(10), 0, dp(12))
        })
    }

    /** Secret shown once (clé TOTP, codes de secours) : sélectionnable, jamais enregistré, effacé par clear(). */
    fun secret(text: String) {
        val view = TextView(context).apply {
            this.text = text
            textSize = 17f
            typeface = Typeface.MONOSPACE
            setTextColor(LumeMenuChrome.title)
            setTextIsSelectable(true)
            isSaveEnabled = false
            background = LumeMenuChrome.card(context)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        sensitiveContent.add(view)
        body.addView(view, rowParams(6))
    }

    /** Vue propre à l'appareil (aperçu, relevé de test) ; un texte est effacé par clear(). */
    fun addLocalView(view: View) {
        view.isSaveEnabled = false
        sensitiveContent.add(view)
        body.addView(view)
    }

    /**
     * primary: style principal. accept: envoi de la page, déclenché aussi par la touche Terminé du
     * clavier. remote: action distante irréversible, style destructif. accept et remote sont
     * bloqués pendant busy et après uncertain(). quiet: style discret.
     */
    fun button(
        text: String,
        primary: Boolean = false,
        accept: Boolean = false,
        quiet: Boolean = false,
        remote: Boolean = false,
        action: () -> Unit,
    ): View {
        // Snapshot of revision: after clear() or page() runs, this button's clicks do nothing,
        // even if the view is still attached.
        val accepted = revision
        val sends = accept || remote
        val button = LumeMenuChrome.button(this, text, primary, destructive = remote) {
            if (accepted == revision && !(sends && (busy || unsure))) action()
        }
        if (quiet && !primary) {
            button.background = LumeMenuChrome.card(context, muted = true)
            button.setTextColor(LumeMenuChrome.secondary)
        }
        body.addView(button, rowParams(7))
        actions.add(Action(button, sends, accept))
        refreshState()
        return button
    }

    fun field(
        label: String,
        initial: String = "",
        maxLength: Int = 120,
        multiline: Boolean = false,
        inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
    ): EditText {
        label(label)
        val input = EditText(context).apply {
            hint = label
            contentDescription = label
            isSaveEnabled = false
            // Excluded from Autofill.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // The input type decides single or multi line; the length filter is set after it,
            // because a single-line switch drops the filters.
            this.inputType = if (multiline) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
            if (multiline) {
                minLines = 3
                maxLines = 8
            } else {
                imeOptions = EditorInfo.IME_ACTION_DONE
                // The keyboard's action key submits the page, as its accept button would.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
                    actions.lastOrNull { it.accept }?.view?.takeIf { it.isEnabled }?.performClick() != null
                }
            }
            setText(initial)
            setTextColor(LumeMenuChrome.title)
            setHintTextColor(LumeMenuChrome.secondary)
            background = LumeMenuChrome.card(context)
            minimumHeight = dp(52)
            setPadding(dp(14), dp(10), dp(14), dp(10))
        }
        // Compared with what the field really holds, so a filtered initial value is not "changed".
        val start = input.text.toString()
        entries.add(Entry(input) { input.text.toString() != start })
        body.addView(input, rowParams(6))
        refreshState()
        return input
    }

    fun choice(label: String, options: List<String>, selected: Int = 0): Spinner {
        label(label)
        val spinner = Spinner(context).apply {
            contentDescription = label
            isSaveEnabled = false
            adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, options) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    super.getView(position, convertView, parent).also(::styleItem)

                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                    super.getDropDownView(position, convertView, parent).also {
                        styleItem(it)
                        it.setBackgroundColor(LumeMenuChrome.indigoDeep)
                    }
            }.apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // Out-of-range positions fall back to the first option.
            setSelection(selected.takeIf { it in options.indices } ?: 0, false)
            background = LumeMenuChrome.card(context)
            setPadding(dp(14), dp(6), dp(14), dp(6))
            LumeMenuChrome.focusable(this@LumeFormPanel, this)
        }
        // Read back from the spinner, so listeners set by the caller don't hide a change.
        val start = spinner.selectedItemPosition
        entries.add(Entry(spinner) { spinner.selectedItemPosition != start })
        body.addView(spinner, rowParams(6))
        refreshState()
        return spinner
    }

    fun check(label: String, initial: Boolean = false): CheckBox {
        val box = CheckBox(context).apply {
            text = label
            textSize = 15f
            isChecked = initial
            isSaveEnabled = false
            setTextColor(LumeMenuChrome.title)
            buttonTintList = android.content.res.ColorStateList.valueOf(LumeMenuChrome.amber)
            background = LumeMenuChrome.card(context)
            setPadding(dp(10), dp(8), dp(14), dp(8))
            LumeMenuChrome.focusable(this@LumeFormPanel, this)
        }
        entries.add(Entry(box) { box.isChecked != initial })
        body.addView(box, rowParams(6))
        refreshState()
        return box
    }

    /**
     * Résultat non confirmé d'une demande qu'on ne doit pas répéter : les boutons d'envoi de la
     * page restent bloqués jusqu'à la page suivante. Les saisies restent lisibles.
     */
    fun uncertain() {
        unsure = true
        refreshState()
    }

    /** Focus on the remembered item, else the first input, else the first candidate. */
    fun focusEntry() = LumeMenuChrome.restoreFocus(this, body, entries.firstOrNull()?.view)

    fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)

    private fun refreshState() {
        for (entry in entries) entry.view.isEnabled = !busy
        for (item in actions) {
            item.view.isEnabled = !(item.sends && (busy || unsure))
            item.view.alpha = if (item.view.isEnabled) 1f else 0.55f
        }
    }

    private fun label(text: String) {
        body.addView(TextView(context).apply {
            this.text = text
            textSize = 13f
            setTextColor(LumeMenuChrome.secondary)
            setPadding(dp(2), dp(10), 0, dp(2))
        })
    }

    private fun styleItem(view: View) {
        (view as? TextView)?.apply {
            setTextColor(LumeMenuChrome.title)
            textSize = 16f
        }
    }

    private fun rowParams(margin: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply {
        topMargin = dp(margin)
        bottomMargin = dp(margin)
    }
}

/*
 * Builds a vertical page of header, hidden feedback line, messages, content views, one text input
 * and buttons inside this panel. page() resets everything through clear() and then adds the header
 * and feedback line, so callers fill a page in order after it. busy and revision together gate
 * clicks: busy disables the input and non-always buttons, and revision makes buttons from an
 * earlier page inert.
 */
package cloud.miridex.lume

import android.content.Context
import android.text.InputType
import android.view.View

internal class FriendsGuestPanel(context: Context) : LumeMenuPanel(context) {
    var busy = false
        set(value) {
            field = value
            input?.isEnabled = !value
            for ((button, always) in actions) {
                button.isEnabled = !value || always
                button.alpha = if (button.isEnabled) 1f else 0.55f
            }
        }
    private var feedback: android.widget.TextView? = null
    private var input: android.widget.EditText? = null

    /** Bumped on every clear(); button actions only run under the revision they were created in. */
    @JvmField
    internal var revision = 0L

    private val body = android.widget.LinearLayout(context).apply {
        orientation = android.widget.LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(24))
    }
    private val actions = mutableListOf<Pair<View, Boolean>>()
    private val sensitiveContent = mutableListOf<android.view.View>()

    @JvmName("getBusyNow")
    fun getBusy(): Boolean = busy

    init {
        isFillViewport = true
        background = LumeMenuChrome.panelBackground()
        addView(body)
        isSaveEnabled = false
    }

    /**
     * Bumping revision first makes every existing button closure stale, so a late click cannot
     * reach an action from the old page.
     */
    fun clear() {
        // Wipe entered text and shown content before dropping the views.
        revision += 1L
        input?.setText("")
        input = null
        feedback = null
        sensitiveContent.forEach { item ->
            (item as? android.widget.TextView)?.text = ""
            (item as? android.widget.ImageView)?.setImageDrawable(null)
        }
        sensitiveContent.clear()
        actions.clear()
        // By this point actions is empty and input is null, so the setter only resets the flag.
        busy = false
        body.removeAllViews()
        LumeMenuChrome.forgetFocus(this)
    }

    fun page(title: String, description: String) {
        clear()
        body.addView(LumeMenuChrome.header(context, title, description))
        // Feedback starts GONE with empty text; the polite live region lets accessibility services
        // announce text that notice() shows later.
        val message = LumeMenuChrome.subtitle(context, "").apply {
            visibility = android.view.View.GONE
            accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(message)
        feedback = message
    }

    /**
     * Does nothing and returns Unit when no page() has created a feedback line, for example after
     * clear().
     */
    fun notice(text: String) = feedback?.run {
        this.text = text
        visibility = android.view.View.VISIBLE
    } ?: Unit

    fun message(text: String) {
        body.addView(LumeMenuChrome.subtitle(context, text).apply {
            textSize = 16f
            setPadding(0, dp(10), 0, dp(12))
        })
    }

    fun content(view: View) {
        view.isSaveEnabled = false
        // Registered views are blanked by clear(), with text emptied and images dropped, before
        // they are removed.
        sensitiveContent.add(view)
        body.addView(view)
    }

    fun input(hintText: String, initial: String): android.widget.EditText = android.widget.EditText(context).apply {
        hint = hintText
        contentDescription = hintText
        setText(initial)
        isSingleLine = true
        isSaveEnabled = false
        // Excluded from Autofill.
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        setTextColor(LumeMenuChrome.title)
        setHintTextColor(LumeMenuChrome.secondary)
        background = LumeMenuChrome.card(context)
        minimumHeight = dp(52)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        body.addView(this)
        // Only the latest input is tracked, so busy and clear() act on that one field alone.
        input = this
    }

    fun button(text: String, primary: Boolean = false, always: Boolean = false, action: () -> Unit) {
        // For example, a button made at revision 3 ignores clicks once clear() raises revision to
        // 4.
        val accepted = revision
        val button = LumeMenuChrome.button(this, text, primary) {
            // Busy is checked again at click time, in addition to the disabled state set by the
            // busy setter.
            if (accepted == revision && (!getBusy() || always)) action()
        }
        button.layoutParams = android.widget.LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = dp(7)
            bottomMargin = dp(7)
        }
        actions.add(button to always)
        body.addView(button)
    }

    @JvmName("setBusyNow")
    fun setBusy(value: Boolean) {
        busy = value
    }

    fun focusEntry() = LumeMenuChrome.restoreFocus(this, body)

    fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)
}

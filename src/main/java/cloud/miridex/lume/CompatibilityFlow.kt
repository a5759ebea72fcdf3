/*
 * Maps connection failures to a CompatibilityReason and shows a full-height dialog that explains
 * the reason. It offers Auto for this launch, edited caps, spectating, taking control, the
 * diagnostic or cancel. A CompatibilityFlow owns at most one dialog: open first closes any
 * previous one. A generation counter, bumped by every close, makes callbacks from stale dialogs do
 * nothing. Pages are rebuilt by swapping the dialog content, and the advanced editor replaces the
 * page until it returns through show or confirm.
 */
package cloud.miridex.lume

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Returns null for errors no page here handles, including a SignalingException with none of the
 * three flags set. The flags are checked in order, so a lab configuration rejection wins over a
 * controller conflict.
 */
fun compatibilityReason(error: Throwable): CompatibilityReason? = when (error) {
    is NativeTurnUnavailableException -> CompatibilityReason.SETTINGS
    is SignalingException -> when {
        error.isLabConfigurationRejected -> CompatibilityReason.SETTINGS
        error.isControllerConflict -> CompatibilityReason.CONTROL
        error.isPipelineCapacity -> CompatibilityReason.CAPACITY
        else -> null
    }
    else -> null
}

internal class CompatibilityFlow(private val context: Context) {
  private var dialog: Dialog? = null
  /**
   * Holds the page currently shown, either a menu page or the advanced editor. Buttons compare
   * against it, so clicks on a replaced page are ignored.
   */
  internal var panel: LumeMenuPanel? = null
    private set
  private var advanced: AdvancedVideoPanel? = null
  /**
   * Incremented by each close. A dialog captures the value at open, and any later change marks it
   * as stale.
   */
  private var generation = 0L
  val isShowing: Boolean get() = dialog?.isShowing == true

  fun close() {
    generation += 1
    advanced?.clear(); advanced = null
    // The fields are cleared before dismiss so that the dismiss listener, which checks dialog ===
    // token, sees null and does not close a second time.
    val open = dialog
    dialog = null; panel = null
    open?.dismiss()
  }

  fun open(
    host: String,
    reason: CompatibilityReason,
    requested: CompatibilityRequest,
    limits: AdvancedVideoLimits,
    current: () -> Boolean,
    retry: (CompatibilityRequest, Boolean) -> Unit,
    diagnostic: () -> Unit,
    cancel: () -> Unit,
    takeControl: (() -> Unit)? = null
  ) {
    // Closing first bumps the generation, so the ticket taken next belongs only to this dialog.
    close()
    // Callbacks only act while this dialog generation is still the live one.
    val ticket = generation
    // A callback is live only if no close has happened since open, the dialog still shows and
    // current() agrees. For example, ticket 3 against generation 4 fails.
    fun valid() = ticket == generation && isShowing && current()
    val token = Dialog(context, R.style.Theme_Lume_Dialog)
    dialog = token
    // Declared lateinit because confirm and the editor callbacks refer to show before it is
    // assigned below.
    lateinit var show: () -> Unit
    // Does nothing for a stale dialog. Otherwise the dialog is closed before the caller's action
    // runs.
    fun finish(action: () -> Unit) { if (!valid()) return; close(); action() }
    // Editor callbacks count only while that exact editor is the visible current panel.
    fun nested(panelView: AdvancedVideoPanel) = valid() && advanced === panelView && panelView.visibility == View.VISIBLE

    fun page(title: String, hostText: String): Pair<LumeMenuPanel, LinearLayout> {
      // Any open editor is cleared and the previous page hidden before the new panel replaces the
      // dialog content.
      advanced?.clear(); advanced = null; panel?.visibility = View.GONE
      val root = LumeMenuPanel(context).apply { background = LumeMenuChrome.panelBackground(); panel = this }
      val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(24), dp(22), dp(24)); root.addView(this) }
      body.addView(LumeMenuChrome.header(context, title, hostText, LumeMenuIcon.Kind.SETTINGS))
      token.setContentView(root)
      return root to body
    }
    fun paragraph(body: LinearLayout, text: String) = body.addView(LumeMenuChrome.subtitle(context, text).apply { setPadding(0, dp(10), 0, dp(10)) })
    fun button(root: LumeMenuPanel, body: LinearLayout, text: String, action: () -> Unit): View {
      // The click is dropped unless this page is still the current, visible panel.
      val view = LumeMenuChrome.button(root, text) { if (valid() && panel === root && root.visibility == View.VISIBLE) action() }
      body.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
      return view
    }
    fun confirm(value: CompatibilityRequest, spectate: Boolean = false) {
      val (root, body) = page("Confirmer la demande", "$host · Ce lancement uniquement")
      // The back button is created first and receives focus, so the default choice returns to the
      // main page through show instead of retrying.
      val back = button(root, body, "Revenir aux choix") { show() }
      paragraph(body, if (spectate) "Demande spectateur : vidéo sans clavier, souris ni manette. Helio doit encore autoriser cette connexion." else value.summary())
      paragraph(body, "Aucun profil ni preuve MF n’est effacé. Lume ne confirme pas encore un mode compatible : le résultat de la connexion et la première image restent à vérifier.")
      button(root, body, "Continuer avec cette demande") { finish { retry(value, spectate) } }
      back.requestFocus()
    }

    show = {
      val (root, body) = page(if (reason == CompatibilityReason.CONTROL) "Ce PC est déjà contrôlé" else "Adapter la connexion", "$host · Aucun changement appliqué")
      val cancelButton = button(root, body, "Annuler cette demande") { finish(cancel) }
      val reasonText = when (reason) {
        CompatibilityReason.SETTINGS -> "Les réglages demandés ne sont pas disponibles pour cette connexion."
        CompatibilityReason.CONTROL -> "Ce PC est déjà contrôlé depuis un autre appareil."
        CompatibilityReason.CAPACITY -> "Tous les flux disponibles sur ce PC sont utilisés. Ferme un autre flux ou choisis une configuration partageable ; aucune place supplémentaire n’est garantie."
      }
      paragraph(body, reasonText)
      if (reason != CompatibilityReason.CONTROL) { paragraph(body, "Demande précédente\n" + requested.summary()); paragraph(body, "Aucun mode compatible complet n’a été confirmé par Helio.") }
      else {
        paragraph(body, "L’autre appareil garde ses commandes. Lume peut te connecter en spectateur puis lui demander le contrôle. S’il libère les commandes entre-temps, Helio pourra autoriser ta prise de contrôle sans accord supplémentaire.")
        // The take-control button appears only when the caller supplied takeControl.
        takeControl?.let { button(root, body, "Rejoindre et demander le contrôle") { finish(it) } }
      }
      if (reason == CompatibilityReason.SETTINGS && !requested.autoTried) {
        paragraph(body, "L’essai Auto retire les choix imposés de réseau, codec, encodeur et tampon audio pour ce lancement. Plafonds, profils et réutilisation des preuves MF restent conservés. Il ne donne pas de droit relais supplémentaire.")
        // automatic() sets autoTried, so a page opened with that request shows the
        // no-further-fallback text instead of this button.
        button(root, body, "Essayer Auto pour ce lancement") { confirm(requested.automatic()) }
      } else if (requested.autoTried) {
        paragraph(body, "L’essai Auto a déjà été demandé. Pas de nouvelle boucle de repli : consulte le diagnostic ou prépare une autre demande.")
      }
      if (reason == CompatibilityReason.CONTROL) button(root, body, "Regarder seulement") { confirm(requested, true) }
      if (reason != CompatibilityReason.CONTROL) button(root, body, "Modifier les plafonds") {
        // The editor takes over the dialog and becomes panel, so the hidden main page's buttons
        // stop responding.
        root.visibility = View.GONE
        val editor = AdvancedVideoPanel(context); advanced = editor; panel = editor
        editor.onBack = { if (nested(editor)) show() }
        // A value that fails validate against limits is ignored, and the editor stays open.
        editor.onApply = { value -> if (nested(editor) && value.validate(limits) == null) confirm(requested.copy(advanced = value)) }
        // Auto in the editor drops only the advanced caps and keeps the rest of the request.
        editor.onAuto = { if (nested(editor)) confirm(requested.copy(advanced = null)) }
        editor.open(host, requested.advanced, limits, "Aucun mode obtenu confirmé pour cette demande.", true)
        token.setContentView(editor)
      }
      button(root, body, "Ouvrir le diagnostic") { finish(diagnostic) }
      cancelButton.requestFocus()
    }

    // Cancelling counts only for the live generation, and it skips the isShowing check that
    // valid() makes.
    token.setOnCancelListener { if (ticket == generation && current()) { close(); cancel() } }
    // Any other dismissal closes the flow only while this dialog is still the owned one, so
    // dismissing an old dialog cannot clear a newer one.
    token.setOnDismissListener { if (dialog === token) close() }
    // The content is built before show, and the window is sized afterwards: width is the screen
    // width capped at 620 dp, and height is full.
    show(); token.show()
    token.window?.setLayout(minOf(context.resources.displayMetrics.widthPixels, dp(620)), ViewGroup.LayoutParams.MATCH_PARENT)
  }

  private fun dp(value: Int) = LumeMenuChrome.dp(context, value)
}

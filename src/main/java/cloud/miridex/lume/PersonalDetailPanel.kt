/*
 * Builds a detail view for either a host or one application on it, and rebuilds it from scratch on
 * each call. host() and application() empty the vertical body and add a header. They then choose
 * messages and buttons from the device's kind, its cache flag, its online state and the loading
 * flag, and wire each button to a lambda the caller supplies. The private message and button
 * helpers append to the same body, so the order of calls sets the order on screen. Both builders
 * end by asking LumeMenuChrome to restore focus on the body, while clear() and focusEntry() first
 * make it forget the focus it holds for this panel.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

internal class PersonalDetailPanel(context: Context) : LumeMenuPanel(context) {
	private val body = LinearLayout(context).apply {
		orientation = LinearLayout.VERTICAL
		setPadding(dp(20), dp(20), dp(20), dp(24))
	}

	/**
	 * The body is the panel's only child, so every builder below fills this one LinearLayout.
	 */
	init {
		isFillViewport = true
		addView(body)
		background = LumeMenuChrome.panelBackground()
	}

	fun clear() {
		body.removeAllViews()
		LumeMenuChrome.forgetFocus(this)
	}

	fun restoreFocus() = LumeMenuChrome.restoreFocus(this, body)

	fun host(
		name: String,
		device: CloudDevice?,
		selected: Boolean,
		information: HostDetailInformation?,
		loading: Boolean,
		select: () -> Unit,
		applications: () -> Unit,
		desktop: () -> Unit,
		secondScreen: () -> Unit,
		refresh: () -> Unit,
		back: () -> Unit,
		manageAssociation: (() -> Unit)? = null,
		rename: (() -> Unit)? = null,
		activities: (() -> Unit)? = null,
		profiles: (() -> Unit)? = null,
		wake: (() -> Unit)? = null,
	) {
		body.removeAllViews()
		body.addView(LumeMenuChrome.header(context, name, "Ce PC est la source de toutes les actions de cette fiche."))
		when {
			// A null device also lands here, because null?.deviceKind is null and so differs from
			// HELIO; the later branches can then treat device as non-null.
			device?.deviceKind != CloudDeviceKind.HELIO -> {
				message("Accès retiré ou PC absent de l’inventaire. Aucun nouveau lancement n’est disponible.")
			}
			// A cached inventory offers only selection and profiles, with no launch or desktop
			// actions.
			device.inventoryCached -> {
				message("PC mémorisé · état non actualisé. Son accès, sa disponibilité et son réveil ne sont pas vérifiés.")
				button(if (selected) "PC sélectionné" else "Choisir ce PC", enabled = !selected, action = select)
				profiles?.let { button("Profils de ce PC", action = it) }
				message("Actualise Mes PC avant de lancer une session ou une commande. Aucun accès distant n’est restauré depuis le cache.")
			}
			else -> {
				message(if (device.online) "Helio est joignable · état du dernier inventaire" else "PC non joignable · cela ne permet pas de savoir s’il est éteint ou déconnecté.")
				// Positional arguments fill primary and then enabled, so this button is
				// highlighted and clickable only while this PC is not yet selected.
				button(if (selected) "PC sélectionné" else "Choisir ce PC", !selected, !selected, select)
				// Highlighted once this PC is the selected one; from another PC it selects this one first.
				button("Applications de ce PC", selected, action = applications)
				// Offline, the label announces a wake, but the same desktop lambda runs either
				// way.
				button(if (device.online) "Ouvrir le bureau" else "Réveiller et ouvrir le bureau", action = desktop)
				button("Utiliser comme second écran", action = secondScreen)
				wake?.let { button("Réveil et configuration", action = it) }
				activities?.let { button("Applications en cours", enabled = device.online, action = it) }
				profiles?.let { button("Profils de ce PC", action = it) }
				message("L’écran virtuel et ses modes seront vérifiés avant leur création. Aucun écran n’est créé en consultant cette fiche.")
				if (!device.online) {
					// Either wake route is enough for the generic note; with neither,
					// wakeUnavailableReason turns wakeStatus into the text.
					message(
						if (device.wakeAvailable || device.wakeLocalAvailable) {
							"Une voie de réveil est annoncée. Son envoi ne garantit pas le démarrage du PC."
						} else {
							"Réveil : ${wakeUnavailableReason(device.wakeStatus)}."
						},
					)
				}

				body.addView(LumeMenuChrome.title(context, "Sur le PC", 22f))
				message(
					if (loading) "Lecture des écrans et fenêtres…" else
						"Informations à la demande, sans connexion vidéo ni commande Windows.",
				)
				information?.let { detail ->
					message("Dernière lecture de cette fiche · les fenêtres et écrans peuvent avoir changé.")
					// An error string wins. Otherwise a non-empty list gives one line per monitor,
					// for example "Left · 1920 × 1080 · label", and an empty list gives the
					// fallback.
					message(detail.monitorError ?: detail.monitors.takeIf { it.isNotEmpty() }
						?.joinToString("\n") { "${it.name} · ${it.width} × ${it.height} · ${it.displayKind.label}" }
						?: "Aucun écran annoncé.")
					// The window list gets a header line through the prefix, which appears only
					// when at least one activity exists.
					message(detail.activityError ?: detail.activities.takeIf { it.isNotEmpty() }
						?.joinToString("\n", prefix = "Fenêtres ouvertes\n") { it.displayTitle }
						?: "Aucune fenêtre annoncée.")
				}
				// Disabled while offline or while a read is running, so a refresh cannot be
				// requested twice.
				button(
					if (loading) "Lecture en cours…" else "Actualiser les informations",
					enabled = device.online && !loading,
					action = refresh,
				)
				if (!device.online) message("Rallume le PC puis actualise Mes PC pour relire ses informations.")
				manageAssociation?.let { action ->
					body.addView(LumeMenuChrome.title(context, "Association au compte", 22f))
					message("Le retrait concerne ce PC sur tous les appareils de ton compte. Une confirmation explique ses conséquences.")
					button("Gérer l’association…", action = action)
				}
				rename?.let { button("Renommer ce PC…", action = it) }
			}
		}
		button("Retour", action = back)
		LumeMenuChrome.restoreFocus(this, body)
	}

	fun application(
		name: String,
		hostName: String,
		device: CloudDevice?,
		app: LaunchTarget?,
		open: () -> Unit,
		refresh: () -> Unit,
		back: () -> Unit,
		profiles: (() -> Unit)? = null,
	) {
		body.removeAllViews()
		body.addView(LumeMenuChrome.header(context, name, "PC source · $hostName"))
		// The artwork is 110 dp tall in landscape and 160 dp otherwise, followed by a 12 dp gap.
		app?.let { target ->
			body.addView(
				LauncherArtwork.view(context, target),
				LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					dp(if (LumeMenuChrome.landscape(context)) 110 else 160),
				).apply { bottomMargin = dp(12) },
			)
		}
		message(
			when {
				device == null -> "Accès retiré ou PC absent de l’inventaire."
				device.inventoryCached -> "PC mémorisé · actualise Mes PC avant toute ouverture."
				app == null -> "Cette application n’est plus dans le catalogue courant. Actualise la bibliothèque."
				!app.installed -> "Non installée sur ce PC. Aucun lancement ne sera envoyé."
				!device.online -> "PC non joignable. Le réveil sera vérifié à la demande d’ouverture."
				else -> "Application annoncée par Helio. Son état d’exécution n’est pas connu ici."
			},
		)
		app?.description?.takeIf { it.isNotBlank() }?.let(::message)
		button("Ouvrir", primary = true,
			enabled = device?.deviceKind == CloudDeviceKind.HELIO && !device.inventoryCached &&
				app?.installed == true,
			action = open)
		message("Ouvrir utilise le lanceur du PC. Cette fiche ne prétend pas reprendre une fenêtre déjà ouverte et ne ferme aucune application.")
		// The profile button needs both the device and the app to be present.
		if (device != null && app != null) {
			profiles?.let { button("Profil de cette application", action = it) }
		}
		button("Actualiser la bibliothèque", enabled = device != null, action = refresh)
		button("Retour à la bibliothèque", action = back)
		LumeMenuChrome.restoreFocus(this, body)
	}

	/**
	 * Forgetting first means restoreFocus runs without the focus remembered for this panel.
	 */
	fun focusEntry() { LumeMenuChrome.forgetFocus(this); LumeMenuChrome.restoreFocus(this, body) }

	private fun message(text: String) {
		body.addView(LumeMenuChrome.subtitle(context, text).apply {
			textSize = 16f; setPadding(0, dp(8), 0, dp(12))
			// Polite live region so accessibility services announce the new text without
			// interrupting.
			accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
		})
	}

	/**
	 * Disabled buttons stay visible but dimmed to 55% opacity; every button spans the full width
	 * with 6 dp margins above and below.
	 */
	private fun button(text: String, primary: Boolean = false, enabled: Boolean = true, action: () -> Unit) {
		body.addView(LumeMenuChrome.button(this, text, primary, action = action).apply {
			isEnabled = enabled
			alpha = if (enabled) 1f else .55f
			layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6); bottomMargin = dp(6) }
		})
	}

	private fun dp(value: Int): Int = LumeMenuChrome.dp(context, value)
}

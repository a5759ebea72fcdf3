/*
 * Fixed catalogue of help topics in French. Each entry pairs a title with three steps to follow
 * and one AccountAction, plus the button label for that action. The action and its label always
 * match: PAIR goes with "Ajouter un PC", DIAGNOSTICS with "Ouvrir les diagnostics", and SETTINGS
 * with "Ouvrir les réglages". Declaration order sets ordinal and values() order.
 */
package cloud.miridex.lume

/**
 * actionLabel is the text for the button that triggers action; the steps are ordered from the
 * first check to the last resort.
 */
internal enum class HelpGuide(
    val title: String,
    val steps: List<String>,
    val action: AccountAction,
    val actionLabel: String,
) {
    /**
     * First-run path: open the host program, sign in, pair by QR or code, then choose a session
     * mode; ends on pairing.
     */
    FIRST(
        "Bien démarrer",
        listOf(
            "Sur le PC à utiliser, ouvre Helio. Sur cet appareil, connecte-toi à ton compte Lume. Le PC doit rester allumé pour une première connexion.",
            "Dans Mes PC, ajoute le PC avec son QR ou son code. Si tu refuses la caméra, la saisie du code reste possible.",
            "Sélectionne ton PC, puis choisis Jouer, Bureau ou Second écran. Consulter la bibliothèque ne lance pas une session.",
        ),
        AccountAction.PAIR,
        "Ajouter un PC",
    ),
    /**
     * Host not listed: check account and host, refresh, and pair only if not yet linked, without
     * deleting an existing pairing; ends on pairing.
     */
    PC(
        "Je ne vois pas mon PC",
        listOf(
            "Vérifie que Helio est ouvert sur le bon PC et que tu utilises le bon compte. Un PC absent et un PC hors ligne sont deux situations différentes.",
            "Depuis Mes PC, actualise la liste. Un réveil n’est possible que si la machine et un chemin de réveil ont été configurés ; envoyé ne veut pas dire réveillé.",
            "Si le PC n’est pas encore lié, utilise son QR ou son code. Ne supprime pas un appairage existant simplement pour essayer.",
        ),
        AccountAction.PAIR,
        "Ajouter un PC",
    ),
    /**
     * Missing or stuttering image: observe the PC, change one setting at a time in Écran or
     * Qualité, then note the time for diagnostics.
     */
    IMAGE(
        "Je n’ai pas d’image ou ça saccade",
        listOf(
            "Vérifie d’abord ce qui est affiché sur le PC : un bureau immobile n’est pas un test de fluidité. Note si le problème concerne un jeu, une fenêtre ou tout l’écran.",
            "Dans le menu de session, ouvre Écran pour vérifier la source, puis Qualité si nécessaire. Change un seul réglage à la fois ; certaines modifications peuvent interrompre brièvement l’image.",
            "Ouvre le diagnostic et note l’heure du problème. Le codec, le chemin direct ou relais et les mesures aident à distinguer le PC, le réseau et ce client.",
        ),
        AccountAction.DIAGNOSTICS,
        "Ouvrir les diagnostics",
    ),
    /**
     * No sound: check local volume, then remote mute and output, keeping the time and device for
     * diagnostics; ends on settings.
     */
    AUDIO(
        "Je n’entends pas le son",
        listOf(
            "Vérifie le volume de cet appareil et son éventuel casque. Utilise un contenu dont tu sais qu’il émet du son.",
            "Dans Son, vérifie que le son du PC n’est pas coupé et que la bonne sortie distante est sélectionnée. Une campagne peut désactiver volontairement l’audio : compare avec une session normale.",
            "Si le problème persiste, conserve l’heure et le périphérique utilisé pour le diagnostic. Le microphone vers le PC n’est pas promis par ce réglage de sortie audio.",
        ),
        AccountAction.SETTINGS,
        "Ouvrir les réglages",
    ),
    /**
     * Unresponsive input: check the spectator role, close menus, pick the input mode, and leave
     * the lab if the controller seems stuck.
     */
    INPUT(
        "Les commandes ne répondent pas",
        listOf(
            "Vérifie ton rôle dans le menu : un spectateur voit le flux mais ne contrôle pas le PC. Demander le contrôle reste soumis à l’accord du PC ou de l’hôte.",
            "Ferme les menus pour jouer. Les boutons utilisés dans Lume ne sont pas destinés au jeu distant. Dans Commandes, choisis le mode adapté au tactile, à la souris ou à la manette.",
            "Si la manette semble bloquée après un test, quitte le Labo. Son testeur doit être désarmé à la sortie. Utilise ensuite les diagnostics si le problème reste reproductible.",
        ),
        AccountAction.SETTINGS,
        "Ouvrir les réglages",
    ),
    /**
     * Second screen: it creates a virtual extension, so check physical against virtual before
     * changing topology, and treat a requested restore as unconfirmed.
     */
    DISPLAY(
        "Utiliser un second écran",
        listOf(
            "Second écran crée une extension sur le PC lorsque Helio et ses permissions le permettent. Ce n’est pas simplement l’affichage d’un écran physique existant.",
            "Choisis explicitement Second écran, puis le format proposé. Dans le menu Écran, vérifie si la source est physique ou virtuelle avant de changer la topologie.",
            "À la fin, utilise la sortie de session prévue. Une restauration demandée n’est pas une restauration confirmée ; si un écran reste présent, conserve le diagnostic avant de réessayer.",
        ),
        AccountAction.SETTINGS,
        "Ouvrir les réglages",
    ),
    /**
     * Remote connection and wake-up: the measurements show the real path, the relay needs a valid
     * right, and wake-up needs an allowed route and compatible hardware.
     */
    NETWORK(
        "Connexion à distance et réveil",
        listOf(
            "Lume essaie les chemins disponibles. Le trajet réellement choisi est indiqué dans les mesures ; être en Wi-Fi ne prouve pas que le média reste local.",
            "Le relais demande un droit valide. Ne force pas TURN pour un simple test d’écran ou d’encodeur si tu veux mesurer indépendamment la connexion.",
            "Un VPS ne réveille pas seul tous les PC : il faut un chemin autorisé vers le réseau du PC et du matériel compatible. Configure le réveil proposé dans Mes PC et vérifie ensuite que le PC revient réellement en ligne.",
        ),
        AccountAction.DIAGNOSTICS,
        "Ouvrir les diagnostics",
    );

}

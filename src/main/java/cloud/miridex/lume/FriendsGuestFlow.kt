package cloud.miridex.lume

/**
 * An unknown status gets a label saying access is closed.
 */
fun friendStatusLabel(invite: FriendInvite): String = when (invite.status) {
    "active" -> "Acc\u00e8s actif"
    "guest_accepted" -> "Accord de l\u2019h\u00f4te attendu"
    "pending" -> "Code \u00e0 transmettre"
    "approved" -> "Acc\u00e8s autoris\u00e9 par l\u2019h\u00f4te"
    "claimed" -> "Invitation \u00e0 examiner"
    "refused" -> "Demande refus\u00e9e"
    "expired" -> "Invitation expir\u00e9e"
    "stopped" -> "Acc\u00e8s arr\u00eat\u00e9"
    else -> "\u00c9tat non reconnu \u00b7 acc\u00e8s ferm\u00e9"
}

/**
 * Granted rights are listed in a fixed order. With none granted, the result is "Aucun droit".
 */
fun friendPermissionSummary(permissions: FriendPermissions): String = buildList {
    if (permissions.video) add("image")
    if (permissions.audio) add("son de l\u2019application")
    if (permissions.gamepad) add("manette")
    if (permissions.keyboard) add("clavier")
    if (permissions.mouse) add("souris")
}.joinToString(" \u00b7 ").ifEmpty { "Aucun droit" }

fun friendWatchOnly(permissions: FriendPermissions): Boolean =
    !permissions.gamepad && !permissions.keyboard && !permissions.mouse

/**
 * A target must be 1..128 characters with no leading or trailing space. Only letters, digits and
 * ". _ -" or space are allowed, and whole-screen names are refused in any case, so "Desktop"
 * fails.
 */
fun friendApplicationTarget(value: String): Boolean = value.length in 1..128 &&
    value == value.trim() &&
    value.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._- " } &&
    value.lowercase() !in setOf("desktop", "bureau", "screen", "monitor")

/**
 * A change in name or status keeps the scope. A change in id, device, mode, version or rights does
 * not.
 */
fun friendScopeUnchanged(before: FriendInvite, after: FriendInvite): Boolean =
    before.id == after.id &&
        before.deviceId == after.deviceId &&
        before.mode == after.mode &&
        before.permissionVersion == after.permissionVersion &&
        before.permissions == after.permissions

/**
 * The target must be well-formed and explicitly listed, so an empty allowedTargets permits
 * nothing.
 */
fun friendCanLaunch(invite: FriendInvite, target: String): Boolean =
    invite.canActivate &&
        invite.permissions.video &&
        friendApplicationTarget(target) &&
        target in invite.permissions.allowedTargets

/**
 * Errors that are not a CloudException, and unlisted statuses, fall through to the last message,
 * which warns the request may have reached the server.
 */
fun friendFailureMessage(error: Throwable): String = when ((error as? CloudException)?.status) {
    401 -> "La connexion au compte doit \u00eatre renouvel\u00e9e. Ferme ce parcours puis reconnecte-toi."
    403 -> "Ce compte n\u2019est pas autoris\u00e9 pour cette invitation. Aucun acc\u00e8s n\u2019a \u00e9t\u00e9 ouvert."
    404 -> "Invitation introuvable, expir\u00e9e ou service indisponible. Demande un nouveau code \u00e0 ton ami."
    409 -> "L\u2019invitation a chang\u00e9 ou ce code a d\u00e9j\u00e0 \u00e9t\u00e9 utilis\u00e9. V\u00e9rifie Mes invitations avant de recommencer."
    429 -> "Trop de demandes. Attends un moment avant de r\u00e9essayer."
    else -> "R\u00e9ponse non confirm\u00e9e. V\u00e9rifie le r\u00e9seau, puis Mes invitations avant de recommencer : le serveur a pu recevoir la demande."
}

package cloud.miridex.lume

import java.time.Instant

/**
 * An expiresAt that Instant.parse rejects yields null instead of throwing.
 */
fun friendCodeDeadline(invite: FriendInvite): Long? =
    runCatching { Instant.parse(invite.expiresAt).toEpochMilli() }.getOrNull()

/**
 * A missing or unparseable deadline becomes Long.MIN_VALUE, so such an invite is never usable; the
 * deadline must be strictly after now.
 */
fun friendCodeUsable(invite: FriendInvite, now: Long): Boolean =
    invite.status == "pending" && (friendCodeDeadline(invite) ?: Long.MIN_VALUE) > now

// True when `after` grants nothing that `before` did not already grant.
fun friendPermissionsRestricted(before: FriendPermissions, after: FriendPermissions): Boolean =
    (!after.video || before.video) &&
        (!after.audio || before.audio) &&
        (!after.gamepad || before.gamepad) &&
        (!after.keyboard || before.keyboard) &&
        (!after.mouse || before.mouse) &&
        after.maxParticipants in 1..before.maxParticipants &&
        after.allowedTargets.isNotEmpty() &&
        after.allowedTargets.all { it in before.allowedTargets && friendApplicationTarget(it) }

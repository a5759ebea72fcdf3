package cloud.miridex.lume

import org.json.JSONObject

/** Ajoute à l'offre l'accès ami, la cible de capture et l'invitation, s'il s'agit d'une session Friends. */
internal fun applyFriendOfferField(body: JSONObject, target: ConnectionTarget) {
    val grant = target.friendGrant() ?: return
    body.put("friend_activation_grant", grant)
    target.friendCaptureTarget()?.let { body.put("friend_target", it) }
    target.friendInviteId()?.let { body.put("friend_invite_id", it) }
}

package cloud.miridex.lume

/**
 * En-têtes d'une requête vers Helio par le relais : le ticket en Bearer et, pour une session
 * Friends, l'accès ami.
 */
internal fun friendRelayHeaders(target: ConnectionTarget): Map<String, String> = buildMap {
    target.bearerTicket()?.let { put("Authorization", "Bearer $it") }
    target.friendGrant()?.let { put("X-Lume-Friend-Grant", it) }
}

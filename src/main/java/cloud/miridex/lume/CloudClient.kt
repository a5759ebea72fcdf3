package cloud.miridex.lume

import org.json.JSONArray
import org.json.JSONObject

/**
 * Missing keys become empty strings through optString. An empty device_kind is turned into null,
 * which fromWire maps to HELIO.
 */
internal fun parseCloudPairingRegistration(json: JSONObject): CloudPairingRegistration = CloudPairingRegistration(
    deviceId = json.optString("device_id"),
    relayUrl = json.optString("relay_url"),
    deviceKind = CloudDeviceKind.fromWire(json.optString("device_kind").takeIf { it.isNotEmpty() }),
)

/**
 * Throws JSONException if raw is not a JSON array or any entry is not an object. A missing
 * "online" value reads as false.
 */
internal fun parseWakeBeaconInventory(raw: String): WakeBeaconInventory {
    val array = JSONArray(raw)
    val beacons = buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(WakeBeacon(
                id = item.optString("id"),
                name = item.optString("name"),
                online = item.optBoolean("online"),
            ))
        }
    }
    return WakeBeaconInventory.available(beacons)
}

/**
 * The order matters. A cached inventory hides every live flag, so stale data never shows as
 * online. Any wake flag outranks wakeStatus.
 */
internal fun wakeStatusLabel(device: CloudDevice): String = when {
    device.inventoryCached -> "Non actualisé"
    device.online -> "En ligne"
    device.wakeAvailable || device.wakeLocalAvailable -> "Réveiller"
    device.wakeStatus == "bridge_required" -> "Bridge absent"
    device.wakeStatus == "enable_required" -> "Réveil à activer"
    device.wakeStatus == "setup_required" -> "Vérification du réveil"
    else -> "Hors ligne"
}

internal fun wakeUnavailableReason(status: String): String = when (status) {
    "setup_required" -> "Helio doit encore vérifier la carte réseau"
    "enable_required" -> "active d'abord Réveil à distance dans Helio"
    "bridge_required" -> "aucun autre Helio allumé sur le même réseau"
    "unsupported" -> "la carte réseau n'est pas compatible ou pas prouvée"
    else -> "le réveil à distance n'est pas disponible"
}

/*
 * These helpers mark a device as known only from cache and turn a device's state into a French
 * status label. They also allow a personal action only for a logged-in user when the requested and
 * current devices share an id, are both HELIO, and neither comes from cache.
 */
@file:JvmName("PersonalInventoryCacheKt")

package cloud.miridex.lume

fun CloudDevice.withoutVerifiedInventory() = CloudDevice(
    id,
    name,
    "",
    null,
    false,
    deviceKind = deviceKind,
    inventoryCached = true
)

/**
 * Cache is checked first, so a cached device shows "Non actualisé" whatever its online flag says.
 */
fun CloudDevice.inventoryLabel() = if (inventoryCached) "Non actualisé" else
    if (online) "Disponible" else "Non joignable"

fun personalInventoryActionAllowed(
    requested: CloudDevice,
    current: CloudDevice?,
    loggedIn: Boolean
) = loggedIn && current != null && requested.id == current.id &&
    !requested.inventoryCached && !current.inventoryCached &&
    requested.deviceKind == CloudDeviceKind.HELIO &&
    current.deviceKind == CloudDeviceKind.HELIO

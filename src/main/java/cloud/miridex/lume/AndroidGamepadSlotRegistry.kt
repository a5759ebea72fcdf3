/*
 * Maps Android logical input ids to player slots and frees a slot only when its last endpoint
 * leaves. resolve checks, in order, an id already seen, an owner sharing the controller number or
 * descriptor, a single same-profile owner holding the complementary gamepad-only or joystick-only
 * endpoint, and then the lowest free slot; it returns null when every slot is taken. The two maps
 * must stay in step: each id in slotByLogicalId has an endpoint entry in that slot's owner.
 */
package cloud.miridex.lume

/**
 * Assigne des slots 0-based stables aux identifiants logiques Android.
 * Les quatre slots sont reserves explicitement; un cinquieme controleur reste inactif.
 */
class AndroidGamepadSlotRegistry(private val maxSlots: Int = 4) {
    /**
     * One occupied slot. Several logical ids can share it, and the descriptors and controller
     * numbers it collects are never pruned on release.
     */
    private data class Owner(
        val slot: Int,
        val profileKey: String,
        val endpoints: MutableMap<Int, AndroidGamepadIdentity> = linkedMapOf(),
        val descriptors: MutableSet<String> = linkedSetOf(),
        val controllerNumbers: MutableSet<Int> = linkedSetOf()
    )

    /**
     * Insertion-ordered, so the strong match in resolve tests owners in allocation order and clear
     * lists slots in that order.
     */
    private val ownersBySlot = linkedMapOf<Int, Owner>()
    private val slotByLogicalId = mutableMapOf<Int, Int>()

    fun resolve(identity: AndroidGamepadIdentity): Int? {
        /**
         * A known id returns its cached slot without recording the new identity's details.
         */
        slotByLogicalId[identity.logicalId]?.let { return it }
        val strongOwner = ownersBySlot.values.firstOrNull { it.matchesStrong(identity) }
        val owner = strongOwner
            ?: ownersBySlot.values.filter { it.matchesSplitEndpoint(identity) }.singleOrNull()
            ?: allocate(identity.profileKey)
            ?: return null
        owner.endpoints[identity.logicalId] = identity
        /**
         * Blank descriptors and non-positive controller numbers are not stored, so they can never
         * produce a strong match later.
         */
        if (identity.descriptor.isNotBlank()) owner.descriptors += identity.descriptor
        if (identity.controllerNumber > 0) owner.controllerNumbers += identity.controllerNumber
        slotByLogicalId[identity.logicalId] = owner.slot
        return owner.slot
    }

    fun release(logicalId: Int): AndroidGamepadRelease? {
        val slot = slotByLogicalId.remove(logicalId) ?: return null
        val owner = ownersBySlot[slot] ?: return AndroidGamepadRelease(slot, true)
        owner.endpoints.remove(logicalId)
        // For example, if slot 1 holds ids 7 and 9, releasing 7 gives (1, false); releasing 9 then
        // gives (1, true) and allocate can reuse slot 1.
        return if (owner.endpoints.isEmpty()) {
            ownersBySlot.remove(slot)
            AndroidGamepadRelease(slot, true)
        } else {
            AndroidGamepadRelease(slot, false)
        }
    }

    fun logicalIds(slot: Int): List<Int> = ownersBySlot[slot]?.endpoints?.keys?.toList().orEmpty()

    /**
     * Returns the slots that were occupied before both maps are wiped.
     */
    fun clear(): List<Int> {
        val slots = ownersBySlot.keys.toList()
        ownersBySlot.clear()
        slotByLogicalId.clear()
        return slots
    }

    private fun allocate(profileKey: String): Owner? {
        val used = ownersBySlot.keys
        // Picks the lowest free index; with slots 0 and 2 taken it returns 1, and with all
        // maxSlots taken it returns null.
        val slot = (0 until maxSlots).firstOrNull { it !in used } ?: return null
        val owner = Owner(slot, profileKey)
        ownersBySlot[slot] = owner
        return owner
    }

    private fun Owner.matchesStrong(identity: AndroidGamepadIdentity): Boolean =
        (identity.controllerNumber > 0 && identity.controllerNumber in controllerNumbers) ||
            (identity.descriptor.isNotBlank() && identity.descriptor in descriptors)

    private fun Owner.matchesSplitEndpoint(identity: AndroidGamepadIdentity): Boolean {
        if (profileKey != identity.profileKey) return false
        // An endpoint that reports both sources, or neither, never split-matches.
        if (identity.hasGamepadSource == identity.hasJoystickSource) return false
        // Only pure endpoints count, so an owner holding a joystick-only endpoint accepts one
        // gamepad-only endpoint, and the reverse also holds, but never a second of the same kind.
        val knownGamepad = endpoints.values.any { it.hasGamepadSource && !it.hasJoystickSource }
        val knownJoystick = endpoints.values.any { it.hasJoystickSource && !it.hasGamepadSource }
        return if (identity.hasGamepadSource) knownJoystick && !knownGamepad
        else identity.hasJoystickSource && knownGamepad && !knownJoystick
    }
}

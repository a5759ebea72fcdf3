/*
 * Holds an account's feature flags as booleans; an instance built with no arguments enables only
 * gamer, gameLaunchers and virtualDisplays, and every other flag starts false.
 */
package cloud.miridex.lume

/**
 * As a data class, two instances are equal when every flag matches, and copy can change single
 * flags.
 */
data class AccountCapabilities(
    val pro: Boolean = false,
    val gamer: Boolean = true,
    val gameLaunchers: Boolean = true,
    val virtualDisplays: Boolean = true,
    val proStepUpRequired: Boolean = false,
    val proTotpAvailable: Boolean = false,
    val proTotpEnrolled: Boolean = false,
    val proClipboardRevokeAvailable: Boolean = false,
    val wolAvailable: Boolean = false,
    val remoteElevationAvailable: Boolean = false,
    val friendsGuest: Boolean = false,
    val friendsHost: Boolean = false,
    val friendsLoan: Boolean = false,
    val friendsMulti: Boolean = false,
)

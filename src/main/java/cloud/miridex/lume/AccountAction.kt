/*
 * Enumerates a fixed set of account actions, visible only within this module.
 */
package cloud.miridex.lume

internal enum class AccountAction {
    SETTINGS,
    UPDATE,
    DIAGNOSTICS,
    PAIR,
    FRIENDS,
    PRO,
    REFRESH_ACCESS,
    LOGOUT,
}

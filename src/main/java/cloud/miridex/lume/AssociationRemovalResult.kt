/*
 * Two outcomes of an association removal: revoked now, or already absent.
 */
package cloud.miridex.lume

enum class AssociationRemovalResult {
    REMOVED,
    ALREADY_ABSENT
}

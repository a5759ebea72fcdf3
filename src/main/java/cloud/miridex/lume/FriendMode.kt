/*
 * Maps each friend mode to its wire string and back; fromWire throws IllegalArgumentException for
 * any other string.
 */
package cloud.miridex.lume

enum class FriendMode(val wireName: String) {
    COOP("coop"),
    LOAN("loan");

    companion object {
        fun fromWire(value: String): FriendMode = when (value) {
            "coop" -> COOP
            "loan" -> LOAN
            else -> throw IllegalArgumentException("mode Friends inconnu")
        }
    }
}

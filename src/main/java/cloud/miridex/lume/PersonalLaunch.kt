/*
 * Holds one launch request for a host, with an optional app and a second-screen flag.
 */
package cloud.miridex.lume

data class PersonalLaunch(
    val hostId: String,
    val appId: String? = null,
    val appName: String? = null,
    val secondScreen: Boolean = false
)

/*
 * The three top-level destinations, each with its French label.
 */
package cloud.miridex.lume

enum class PersonalRoot(val label: String) {
    HOME("Accueil"), LIBRARY("Bibliothèque"), HOSTS("Mes PC")
}

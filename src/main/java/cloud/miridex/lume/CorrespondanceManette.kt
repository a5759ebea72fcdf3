package cloud.miridex.lume

import android.content.Context
import android.view.InputDevice

/**
 * Correspondance PAR MANETTE, par identifiant constructeur (vendorId:productId).
 *
 * Par défaut AUCUNE correction n'est active : les bits passent inchangés tant
 * qu'aucun réglage n'a été enregistré pour la manette.
 *
 * On ne corrige QUE les boutons de face : A/B et X/Y. Le reste (croix, Start/Back,
 * L3/R3, LB/RB) n'est JAMAIS touché.
 */
object CorrespondanceManette {

    private const val PREFS = "lume_manette"

    /** Réglage d'UNE manette : échange A/B et/ou X/Y. */
    data class Reglage(
        val echangerAB: Boolean = false,
        val echangerXY: Boolean = false,
    ) { val aUneCorrection get() = echangerAB || echangerXY }

    /**
     * Clé d'identification stable d'une manette (vendor:product). Même modèle = mêmes
     * réglages. Si l'identifiant est nul (manette sans VID/PID), on retombe sur
     * son NOM (40 caractères au plus).
     */
    fun cle(device: InputDevice?): String {
        if (device == null) return "inconnue"
        val v = device.vendorId
        val p = device.productId
        // When both IDs are zero the key falls back to the name, so controllers with the same name
        // share one setting. Otherwise vendor 0x12 and product 0x3a give "0012:003a".
        return if (v == 0 && p == 0) "nom:${device.name.take(40)}"
        else String.format("%04x:%04x", v, p)
    }

    /** Libellé lisible : NOM de la manette + sa clé d'identification. */
    fun libelle(device: InputDevice?): String =
        if (device != null) "${device.name} (${cle(device)})" else "aucune manette"

    /**
     * Any failure while reading preferences yields the default, which means no swap.
     */
    fun charger(context: Context, cle: String): Reglage = try {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        Reglage(
            echangerAB = p.getBoolean("$cle.ab", false),
            echangerXY = p.getBoolean("$cle.xy", false),
        )
    } catch (_: Throwable) { Reglage() }

    fun enregistrer(context: Context, cle: String, reglage: Reglage) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putBoolean("$cle.ab", reglage.echangerAB)
            putBoolean("$cle.xy", reglage.echangerXY)
            // apply() returns before the disk write and reports no failure; enregistrerConfirme
            // uses commit() when the caller needs the result.
            apply()   // écriture asynchrone
        }
        DiagLog.add("manette: correspondance enregistrée pour $cle " +
            "(A↔B=${reglage.echangerAB} X↔Y=${reglage.echangerXY})")
    }

    /** Écrit la correspondance de façon synchrone ; false si la clé est invalide ou si l'écriture échoue. */
    internal fun enregistrerConfirme(context: Context, cle: String, reglage: Reglage): Boolean = runCatching {
        // require throws inside runCatching, so a blank or "inconnue" key returns false instead of
        // storing settings that every unidentified controller would share.
        require(cle.isNotBlank() && cle != "inconnue")
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putBoolean("$cle.ab", reglage.echangerAB); putBoolean("$cle.xy", reglage.echangerXY)
        }.commit()
    }.getOrDefault(false)

    /**
     * Applique la correspondance à un bit de bouton. Renvoie le bit INCHANGÉ
     * si aucun échange actif ne le concerne.
     */
    fun appliquer(bit: Int, r: Reglage): Int {
        var b = bit
        if (r.echangerAB) {
            b = when (b) { 0x1000 -> 0x2000; 0x2000 -> 0x1000; else -> b }
        }
        if (r.echangerXY) {
            // Each bit belongs to at most one pair, so both swaps can run and their order does not
            // matter.
            b = when (b) { 0x4000 -> 0x8000; 0x8000 -> 0x4000; else -> b }
        }
        return b
    }

    /**
     * Unlisted bits show as unpadded hex, so 0x400 gives "0x400".
     */
    fun nomDuBit(bit: Int): String = when (bit) {
        0x1000 -> "A"; 0x2000 -> "B"; 0x4000 -> "X"; 0x8000 -> "Y"
        0x0100 -> "LB"; 0x0200 -> "RB"
        0x0020 -> "Back"; 0x0010 -> "Start"
        0x0001 -> "croix haut"; 0x0002 -> "croix bas"
        0x0004 -> "croix gauche"; 0x0008 -> "croix droite"
        0x0040 -> "L3"; 0x0080 -> "R3"
        else -> "0x" + bit.toString(16)
    }
}

/*
 * Builds a diagnostic report and POSTs it from a separate worker thread. envoyer checks consent
 * and whether there is anything to send on the caller's thread. It then builds a JSON report with
 * device and app info, the last crash, the DiagLog lines and, when a target is given, the PC
 * journal fetched by journalDuPc. The report is base64-encoded inside a JSON envelope. The outcome
 * message goes both to DiagLog and to onFini, and a stored crash is erased only after a 2xx reply.
 */
package cloud.miridex.lume

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object DiagUpload {

    const val AUTO = true

    private const val KIND = "webrtc-stats"

    private const val URL_UPLOAD =
        "https://api.diagrelay.example/v1/diagnostics/upload"

    /** Journal récent du PC, expurgé ; à défaut, un message expliquant pourquoi le PC est injoignable. */
    private fun journalDuPc(cible: ConnectionTarget): Any {
        // While a friend grant is present, the PC is not contacted and this fixed text goes into
        // the report instead.
        if (cible.friendGrant() != null) {
            return "Journal Helio masque pendant une session Lume Friends."
        }
        return try {
            // Requests the PC's last 400 log lines, sending the bearer ticket only when the target
            // has one.
            val c = URL(cible.baseUrl() + "/api/v1/logs/recent?lines=400")
                .openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 12000
            cible.bearerTicket()?.let {
                c.setRequestProperty("authorization", "Bearer $it")
            }
            val texte = c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            // A reply without a "lines" array yields JSONObject.NULL, so the report's journal_pc
            // field is JSON null rather than an empty string.
            val lignes = JSONObject(texte).optJSONArray("lines") ?: return JSONObject.NULL
            // Lines are joined with newlines and the whole text passes through redactRelayToken.
            // The error message in the catch branch is passed through it as well.
            redactRelayToken((0 until lignes.length()).joinToString("\n") { lignes.optString(it) })
        } catch (e: Exception) {
            "PC injoignable : ${redactRelayToken(e.message ?: e.javaClass.simpleName)}"
        }
    }

    /**
     * Envoie le diagnostic. [onFini] reçoit un message lisible (succès ou raison).
     * Les erreurs sont journalisées, jamais propagées à l'appelant.
     */
    fun envoyer(
        context: Context,
        client: CloudClient?,
        motif: String,
        cible: ConnectionTarget? = null,
        onFini: ((String) -> Unit)? = null,
    ) {
        // Because runCatching is inline, the early returns below leave envoyer itself. Any
        // exception thrown before the thread starts is logged with Log.w rather than thrown to the
        // caller.
        runCatching {
            // Les envois manuels passent outre le réglage ; les envois automatiques le respectent.
            if (!motif.startsWith("manuel") && !DiagConsentement.actif(context)) {
                DiagLog.add("diag: envoi automatique refusé par le réglage ($motif)")
                onFini?.invoke("Envoi automatique désactivé.")
                return
            }
            // The journal and crash are captured here, before the thread starts, so lines added
            // later are not included.
            val journal = DiagLog.snapshot()
            val crash = CrashReport.dernierPlantage(context)
            if (journal.isEmpty() && crash == null) {
                onFini?.invoke("Rien à envoyer.")
                return
            }
            // Network work runs on this non-daemon thread, and onFini is invoked from it, not from
            // the caller's thread.
            Thread {
                val msg = try {
                    val info = context.packageManager.getPackageInfo(context.packageName, 0)
                    val blob = JSONObject().apply {
                        put("motif", motif)
                        put("appareil", "${Build.MANUFACTURER} ${Build.MODEL}")
                        put("android", Build.VERSION.RELEASE)
                        put("app", info.versionName)
                        put("plantage", crash ?: JSONObject.NULL)
                        put("journal", journal.joinToString("\n"))
                        put("journal_pc", cible?.let { journalDuPc(it) } ?: JSONObject.NULL)
                    }.toString().toByteArray(Charsets.UTF_8)

                    // Enveloppe JSON { kind, blob_b64, content_type }, le rapport encodé en base64.
                    val corps = JSONObject().apply {
                        put("kind", KIND)
                        // NO_WRAP keeps the base64 text on one line inside the JSON string.
                        put("blob_b64", Base64.encodeToString(blob, Base64.NO_WRAP))
                        put("content_type", "application/json")
                    }.toString()

                    // When apiBaseSetting() returns a base, the upload path is appended to it;
                    // otherwise the built-in URL is used.
                    val c = URL(apiBaseSetting()?.let { "$it/v1/diagnostics/upload" } ?: URL_UPLOAD).openConnection() as HttpURLConnection
                    c.requestMethod = "POST"
                    c.connectTimeout = 10000
                    c.readTimeout = 15000
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    // The Authorization header is added only when both a client and its diagnostic
                    // token are present.
                    client?.jetonPourDiagnostic()?.let {
                        c.setRequestProperty("Authorization", "Bearer $it")
                    }
                    c.outputStream.use { it.write(corps.toByteArray()) }
                    val code = c.responseCode
                    if (code in 200..299) {
                        // A missing or unparsable id in the reply falls back to an empty string,
                        // and the upload still counts as a success.
                        val id = runCatching {
                            JSONObject(c.inputStream.reader().use { it.readText() }).optString("id")
                        }.getOrDefault("")
                        c.disconnect()
                        // Le plantage a été remis au serveur : on l'efface. Un échec le conserve.
                        if (crash != null) CrashReport.effacer(context)
                        "Diagnostic envoyé (${journal.size} lignes) — $id"
                    } else "Envoi refusé (HTTP $code)".also { c.disconnect() }
                } catch (e: Exception) {
                    "Envoi impossible : ${e.message}"
                }
                // Le résultat est aussi consigné dans le journal.
                DiagLog.add("diag: $msg")
                // On failure, the message carries the exception text or the HTTP code, and the
                // crash report is kept for a later attempt.
                onFini?.invoke(msg)
            }.apply { name = "lume-diag-upload"; isDaemon = false }.start()
        }.onFailure { Log.w("LumeDiag", "envoi impossible", it) }
    }
}

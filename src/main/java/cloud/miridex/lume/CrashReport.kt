package cloud.miridex.lume

import android.app.ActivityManager
import android.content.Context
import java.io.File

/** Dernier plantage JAVA conservé sur le téléphone + lecture de l'historique d'arrêt SYSTÈME. */
object CrashReport {
    private const val FICHIER = "dernier-plantage.txt"

    // Écrit le dernier plantage Java (fil, appareil, fin du journal, pile) dans un
    // fichier, puis passe la main au gestionnaire précédent.
    fun installer(context: Context) {
        // The previous handler is read before the replacement so the crash can still be passed on
        // to it.
        val capteur = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { fil, erreur ->
            try {
                val pile = java.io.StringWriter().also { erreur.printStackTrace(java.io.PrintWriter(it)) }
                // writeText overwrites the file, so only the latest crash survives.
                File(context.filesDir, FICHIER).writeText(buildString {
                    appendLine("fil : ${fil.name}")
                    appendLine("appareil : ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} · Android ${android.os.Build.VERSION.RELEASE}")
                    appendLine()
                    appendLine("--- journal juste avant ---")
                    DiagLog.snapshot().takeLast(40).forEach { appendLine(it) }
                    appendLine()
                    appendLine("--- pile ---")
                    // The trace is redacted before it is written, and the whole file is redacted
                    // again when read back.
                    append(redactRelayToken(pile.toString()))
                })
            } catch (_: Throwable) { /* ne JAMAIS planter dans le gestionnaire */ }
            capteur?.uncaughtException(fil, erreur) // laisse Android fermer normalement
        }
    }

    /** Le rapport du dernier plantage s'il existe (null sinon). */
    fun dernierPlantage(context: Context): String? {
        val f = File(context.filesDir, FICHIER)
        return if (f.exists()) redactRelayToken(f.readText()) else null
    }

    fun effacer(context: Context) { File(context.filesDir, FICHIER).delete() }

    /**
     * Réclame à Android CE QU'IL SAIT des derniers arrêts de Lume : s'il a été tué par le
     * système, figé (ANR), et avec quelle trace. null si rien à signaler.
     */
    fun dernierArretSysteme(context: Context): String? {
        // Exit history requires API 30. Older versions get an explanatory text rather than null,
        // because null means there is nothing to report.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            return "Android ${android.os.Build.VERSION.RELEASE} — le système ne conserve pas l'historique des arrêts (Android 11 requis)."
        }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Pid 0 covers every process of the package, and at most 3 entries are returned.
        val raisons = am.getHistoricalProcessExitReasons(context.packageName, 0, 3)
        if (raisons.isEmpty()) return null
        return redactRelayToken(raisons.joinToString("\n\n") { info ->
            val motif = when (info.reason) {
                android.app.ApplicationExitInfo.REASON_ANR -> "APPLICATION FIGÉE (ANR)"
                android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "PLANTAGE NATIF"
                android.app.ApplicationExitInfo.REASON_CRASH -> "PLANTAGE (exception Java)"
                android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "mémoire insuffisante"
                android.app.ApplicationExitInfo.REASON_SIGNALED -> "tuée par un signal"
                android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "fermée par toi (normal)"
                android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "arrêtée par le système (normal)"
                else -> "autre (code ${info.reason})"
            }
            // If reading the trace fails, trace stays null and the entry is printed without it.
            val trace = runCatching {
                info.traceInputStream?.bufferedReader()?.use { it.readText() }
            }.getOrNull()
            buildString {
                append("$motif · ${info.description.orEmpty()}")
                appendLine()
                // Traces are cut to 45 lines to keep the report short.
                if (!trace.isNullOrBlank()) append(trace.lineSequence().take(45).joinToString("\n"))
            }.trim()
        })
    }
}

package cloud.miridex.lume

internal fun safeDiagnosticText(raw: String): String {
    val forbidden = Regex(
        "(?i)(authorization|bearer\\s|token|password|passwd|secret|" +
            "api[_-]?key|pair(?:ing)?[_ -]?code|invitation[_ -]?code|code d[’']accès|" +
            "\\b(input|keypress|clipboard|typed|frappe|saisie|pin|otp)\\b|" +
            "https?://|wss?://|[a-z]:\\\\|/(users|home|tmp|var)/|" +
            "[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}|eyJ[a-zA-Z0-9_-]+\\.)"
    )
    // Input is capped at 60,000 characters and output at 450 lines of at most 1,500 characters. A
    // line that matches anything forbidden is replaced whole.
    return raw.take(60_000).lineSequence().map { line ->
        if (forbidden.containsMatchIn(line)) {
            "[ligne sensible exclue]"
        } else {
            // Parmi les caractères de contrôle, seule la tabulation est conservée.
            line.filter { !it.isISOControl() || it == '\t' }.take(1_500)
        }
    }.take(450).joinToString("\n")
}

package cloud.miridex.lume

/** Étiquette de diagnostic envoyée à Helio : lettres, chiffres, `_`, `-` et `:`, 96 caractères au plus ; sinon null. */
internal fun sanitizeNativeDiagnosticTag(tag: String?): String? =
    tag?.trim()?.takeIf { it.isNotEmpty() && it.length <= 96 && it.all { c -> c.isLetterOrDigit() || c == '_' || c == '-' || c == ':' } }

package cloud.miridex.lume

/** Thrown when the TURN relay is forced but no usable TURN access was obtained. */
class NativeTurnUnavailableException :
    Exception(
        "Le relais TURN est forcé, mais aucun accès TURN utilisable n'a été obtenu. " +
            "Vérifie ton accès relais ou remets le transport sur Auto dans les réglages de dépannage.",
    )

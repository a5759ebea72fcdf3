package cloud.miridex.lume

// Only one report upload may run at a time.
internal suspend fun MainActivity.sendDiagnosticReport(report: NativeCampaignReport): String {
  if (reportSending) error("Un rapport est déjà en cours")
  reportSending = true
  // The finally block clears the flag on failure too, so later sends are not blocked.
  return try { cloud.uploadCampaignReport(report, consentAccepte = true) }
  finally { reportSending = false }
}

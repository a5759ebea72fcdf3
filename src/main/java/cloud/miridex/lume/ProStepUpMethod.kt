/*
 * Enum with exactly three constants, naming the step-up methods.
 */
package cloud.miridex.lume

enum class ProStepUpMethod {
    PASSWORD,
    TOTP,
    RECOVERY,
}

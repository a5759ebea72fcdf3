/*
 * Supplies the controller endpoint list by calling controllerEndpoints() on each invocation.
 */
package cloud.miridex.lume

internal object ControllerEndpointsProvider : () -> List<ControllerEndpoint> {
    override fun invoke(): List<ControllerEndpoint> = controllerEndpoints()
}

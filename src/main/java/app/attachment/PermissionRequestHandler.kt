/*
 * Receives the outcome of DeviceRequirement.handleRequest: the requirement is already met, has
 * failed, or needs one permission, several permissions or a user action.
 */
package app.attachment

interface PermissionRequestHandler {
    fun requestPermissions(requirement: DeviceRequirement)

    fun requestPermission(requirement: DeviceRequirement)

    fun requestUserAction(requirement: DeviceRequirement)

    fun onError(requirement: DeviceRequirement, exception: Exception)

    fun onReady(requirement: DeviceRequirement)
}

/*
 * Defines the callbacks a view that depends on a device permission implements. Only grant and
 * revoke must be written, because a denial goes to the revoke path by default.
 */
package ui

/**
 * A view of a screen that waits for a device permission (see LocationServicesController): told
 * when the member grants it, and when it is denied or taken back.
 */
interface PermissionListener {
    fun onPermissionGranted(permissionType: PermissionType)

    fun onPermissionRevoked(permissionType: PermissionType)

    /** A denial leaves the view without the permission, as a revocation does. */
    fun onPermissionDenied(permissionType: PermissionType) {
        // Override onPermissionDenied when a denial must be handled differently from a revocation.
        onPermissionRevoked(permissionType)
    }
}

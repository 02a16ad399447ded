package ui

/** The device permissions a screen asks for on behalf of its views. */
enum class PermissionType {
    LOCATION,
    VIDEO,
}

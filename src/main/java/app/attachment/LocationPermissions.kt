package app.attachment

import android.content.Context

/** Whether precise (fine) location is granted to the app. */
fun Context.hasFineLocationPermission(): Boolean = LocationPermissionHelper.hasFineLocationPermission(this)

/*
 * Lets a component receive permission results forwarded from the activity's callback, with the
 * same signature.
 */
package app.attachment;

/**
 * Receives the activity's answer to a runtime permission request.
 */
public interface PermissionResultListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

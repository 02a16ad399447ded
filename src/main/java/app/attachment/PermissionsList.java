/*
 * Holds fixed permission lists. VIDEO_PERMISSIONS and videoPermissions are the same unmodifiable
 * instance, so add or remove on either throws UnsupportedOperationException.
 */
package app.attachment;

import android.Manifest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Permission groups the app asks for together.
 */
public final class PermissionsList {

    /**
     * No instances are made; only the static lists are used.
     */
    private PermissionsList() {
    }

    /** A video visit needs the camera and the microphone. */
    public static final List<String> VIDEO_PERMISSIONS = Collections.unmodifiableList(
            Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));

    /** The same list under the name the Kotlin callers use. */
    public static final List<String> videoPermissions = VIDEO_PERMISSIONS;
}

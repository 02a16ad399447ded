/*
 * Base for remote calls that carry an active flag, true from construction; the flag is volatile,
 * so isActive sees a write made on any thread.
 */
package location;

import com.google.android.gms.common.api.internal.RemoteCall;

/**
 * A remote call of the location client that runs only while it is active.
 */
abstract class TextFieldView implements RemoteCall {
    private volatile boolean active = true;

    boolean isActive() {
        return this.active;
    }
}

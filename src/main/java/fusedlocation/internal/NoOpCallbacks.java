package fusedlocation.internal;

import location.DeprecatedLocationMarker;

/**
 * Implements DeprecatedLocationMarker with no members of its own.
 */
public final class NoOpCallbacks implements DeprecatedLocationMarker {
}

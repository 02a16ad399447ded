package location;

/**
 * A deprecated marker interface.
 */
@Deprecated
public interface DeprecatedLocationMarker {
}

package fusedlocation.internal;

/**
 * Implements d8.a_2 with no members of its own.
 */
public final class NoOpCallbacks implements d8.a_2 {
}

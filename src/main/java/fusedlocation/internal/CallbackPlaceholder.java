package fusedlocation.internal;

/**
 * Subclass of d8.g_0_2 used as a fused callback map value.
 */
final class CallbackPlaceholder extends d8.g0_2 {
}

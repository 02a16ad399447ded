package fusedlocation.internal;

/**
 * Subclass of DeviceOrientationListenerStub used as a fused callback map value.
 */
final class CallbackPlaceholder extends DeviceOrientationListenerStub {
}

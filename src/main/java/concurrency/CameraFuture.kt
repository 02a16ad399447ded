package concurrency

import com.google.common.util.concurrent.ListenableFuture

/**
 * The future CameraX hands out (ProcessCameraProvider.getInstance) and JobFuture implements:
 * a Future that also takes completion listeners.
 */
typealias CameraFuture<V> = ListenableFuture<V>

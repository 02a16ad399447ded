/*
 * Adapts a coroutine Job into a Guava ListenableFuture whose value comes from setResult and whose
 * failure or cancellation comes from the job's completion. All future methods delegate to one
 * SettableFuture. setResult must be called before the job completes normally.
 */
package app.jobfuture

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class JobFuture<R>(private val job: Job, private val underlying: SettableFuture<R> = SettableFuture.create()) : ListenableFuture<R> {

    init {
        job.invokeOnCompletion {
            if (it == null) {
                // A normally finished job must already have supplied its value through setResult;
                // otherwise require throws inside the completion handler.
                require(underlying.isDone)
            } else if (it is CancellationException) {
                underlying.cancel(true)
            } else {
                // The wrapped cause is stored when present, so get reports that cause rather than
                // its wrapper.
                underlying.setException(it.cause ?: it)
            }
        }
    }

    fun setResult(result: R) {
        underlying.set(result)
    }

    /**
     * Only the future is cancelled here; the job keeps running.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        return underlying.cancel(mayInterruptIfRunning)
    }

    override fun addListener(runnable: Runnable, executor: Executor) {
        underlying.addListener(runnable, executor)
    }

    override fun get(): R {
        return underlying.get()
    }

    override fun get(l: Long, timeUnit: TimeUnit): R {
        return underlying.get(l, timeUnit)
    }

    override fun isCancelled(): Boolean {
        return underlying.isCancelled
    }

    override fun isDone(): Boolean {
        return underlying.isDone
    }
}

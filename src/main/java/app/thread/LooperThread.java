package app.thread;

import android.os.Build;
import android.os.Looper;
import android.os.Process;

/**
 * Thread that owns a Looper; other threads call getLooper() and block until run() has prepared it.
 */
public class LooperThread extends Thread {

	// constructor
	public LooperThread(String threadName) {
		// thread names get a "td__" prefix, except on API 29
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
			this.setName("td__" + threadName);
		}
		priority = Process.THREAD_PRIORITY_DEFAULT;
	}

	public LooperThread(String threadName, int priority) {
		// thread names get a "td__" prefix, except on API 29
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
			this.setName("td__" + threadName);
		}
		this.priority = priority;
	}

	// actually the looper itself
	Looper looper;

	// thread id, set by run()
	int threadId = -1;

	// priority, sdefault to Process.THREAD_PRIORITY_DEFAULT
	int priority;

	// wait for looper to ready at run() calls and then return referance
	// first tiem handler caller may have to block on it for a short time.
	public Looper getLooper() {
		// if thread is dead we should bail out
		if(isAlive() == false) return null;
		// we do this because looper may not ready at that point of time,
		// though this situation will recover a short time later
		boolean wasInterrupted = false;
		synchronized (this) {
			// Rechecks isAlive() so a waiter is released if the thread ends before the looper is
			// set; the result is then still null.
			while (isAlive() && looper == null) {
				try {
					// block on wait thread to notify ready
					wait();
				} catch (InterruptedException e) {
					// transfer interrupt state to upper levels
					wasInterrupted = true;
				}
			}
		}
		// Restores the interrupt flag swallowed by wait() so callers can still see it.
		if(wasInterrupted) {
			Thread.currentThread().interrupt();
		}
		return looper;
	}

	/**
	 * Returns false when the thread is not alive or has no looper yet; otherwise quitSafely() lets
	 * already queued messages run first.
	 */
	public boolean quitLooper() {
		// try to get looper, or wil return null for not ready
		Looper loop = getLooper();
		if(loop != null) {
			loop.quitSafely();
			return true;
		}
		else {
			// loop was not ready, didn't recieved quit
			return false;
		}
	}

	// sub classes apply thread start and loop init codes here,
	// called on this thread right before Looper.loop().
	protected void onLoopStart() {
	}

	// thread entry
	@Override
	public void run() {
		// Set before prepare() so it is valid once waiters are woken; reset to -1 after loop()
		// returns.
		threadId = Process.myTid();
		Looper.prepare();
		// Publishing the looper under the same lock that getLooper() waits on is what wakes those
		// waiters.
		synchronized (this) {
			looper = Looper.myLooper();
			// wake up threads block on getLooper()
			notifyAll();
		}

		// hook for sub - class.
		Process.setThreadPriority(priority);
		// Runs after the priority change and before loop(), so setup here cannot see queued
		// messages yet.
		onLoopStart();
		// 进入message loop, 在退出之前应该不会返回
		Looper.loop();

		threadId = -1;
	}
	
}

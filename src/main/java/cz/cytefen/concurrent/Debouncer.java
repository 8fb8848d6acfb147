/*
 * Delays each task and drops any earlier one still waiting, so calls closer together than the
 * delay run only the last task. The tasks run on one scheduler thread. A shared reference holds
 * the latest scheduled future, and each run clears it when it finishes, unless a newer task has
 * taken its place. shutdown stops the thread.
 */
package cz.cytefen.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs only the last task added within the delay window.
 */
public class Debouncer {
	private final ScheduledExecutorService executor;
	private final long delayMillis;
	/**
	 * Future of the most recently scheduled task, or null once it has run or been taken for
	 * cancelling.
	 */
	private final AtomicReference<ScheduledFuture<?>> pending = new AtomicReference<>();

	public Debouncer(long delayMillis) {
		this(delayMillis, Executors.defaultThreadFactory());
	}

	public Debouncer(long delayMillis, String threadName) {
		this(delayMillis, runnable -> new Thread(runnable, threadName));
	}

	public Debouncer(long delayMillis, ThreadFactory threadFactory) {
		this.delayMillis = delayMillis;
		this.executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
	}

	public void addTask(Runnable task) {
		// Cancel the previous pending task if it exists
		ScheduledFuture<?> old = pending.getAndSet(null);
		if (old != null) {
			// cancel(false) stops a task still waiting but does not interrupt one already running.
			old.cancel(false);
		}

		// Schedule a new task
		AtomicReference<ScheduledFuture<?>> self = new AtomicReference<>();
		ScheduledFuture<?> future = executor.schedule(() -> {
			try {
				task.run();
			} finally {
				// Clear the reference after execution, unless a newer task has replaced it
				pending.compareAndSet(self.get(), null);
			}
		}, delayMillis, TimeUnit.MILLISECONDS);
		self.set(future);

		// Set it as the current pending task
		pending.set(future);
	}

	public void shutdown() {
		// shutdownNow drops waiting tasks and interrupts a running one; the executor rejects later
		// schedule calls.
		executor.shutdownNow();
	}
}

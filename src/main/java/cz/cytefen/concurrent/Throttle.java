/*
 * Passes values to an action at most once per fixed delay, keeping only the newest value set
 * between ticks. trigger stores the value in a shared slot. On the scheduler thread, tick takes
 * and clears that slot, interrupts the previous action if it is still running, and submits the
 * action to a separate worker thread. A null slot means nothing is pending. close stops ticking
 * and shuts down both threads.
 */
package cz.cytefen.concurrent;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Call {@link #close()} if no longer needed.
 * 
 * @param <T>
 */
public final class Throttle<T> implements AutoCloseable {
	private final ScheduledExecutorService scheduler;
	private final ExecutorService worker;
	private final Consumer<T> action;
	private final AtomicReference<T> latestValue = new AtomicReference<>();
	private final AtomicReference<Future<?>> currentTask = new AtomicReference<>();
	/**
	 * Volatile so that trigger and tick, running on other threads, see close at once.
	 */
	private volatile boolean closed;

	/**
	 * @param delayMillis
	 * @param action
	 * @param threadFactory
	 */
	public Throttle(long delayMillis, Consumer<T> action, ThreadFactory threadFactory) {
		this.action = Objects.requireNonNull(action);

		// Both executors share the same thread naming scheme
		ThreadFactory schedulerFactory = r -> {
			var t = threadFactory.newThread(r);
			// Names derive from the given factory's names, so a thread named "sync" becomes
			// "sync-scheduler".
			t.setName(t.getName() + "-scheduler");
			return t;
		};

		ThreadFactory workerFactory = r -> {
			var t = threadFactory.newThread(r);
			t.setName(t.getName() + "-worker");
			return t;
		};

		this.scheduler = Executors.newSingleThreadScheduledExecutor(schedulerFactory);
		this.worker = Executors.newSingleThreadExecutor(workerFactory);
		// The first tick comes one delay after construction, and each later tick one delay after
		// the previous tick ends. For example, with a 200 ms delay, three triggers inside one
		// window pass only the third value.
		this.scheduler.scheduleWithFixedDelay(this::tick, //
				delayMillis, delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Request a new throttled action. If a value is already pending, it
	 * will be replaced with the newer one.
	 *
	 * @param value the value to process
	 */
	public void trigger(T value) {
		if (closed) {
			return;
		}

		// Overwrites any value that tick has not yet taken; a null value clears the pending one.
		latestValue.set(value);
	}

	private void tick() {
		if (closed) {
			return;
		}

		var value = latestValue.getAndSet(null);
		if (value == null) {
			return;
		}

		// Safely attempt to cancel any running task
		var previous = currentTask.getAndSet(null);
		if (previous != null && !previous.isDone()) {
			// cancel(true) interrupts the worker thread, so an action that ignores interrupts
			// keeps running while the new one waits in the single worker's queue.
			previous.cancel(true);
		}

		var self = new AtomicReference<Future<?>>();
		var current = worker.submit(() -> {
			try {
				action.accept(value);
			} catch (Exception e) {
				// Exceptions are printed and dropped, so the worker keeps serving later values.
				e.printStackTrace();
				return;
			} finally {
				// Clear currentTask to signal completion, unless a newer task has replaced it
				currentTask.compareAndSet(self.get(), null);
			}
		});
		self.set(current);

		currentTask.set(current);
	}

	@Override
	public void close() {
		closed = true;
		var task = currentTask.getAndSet(null);
		if (task != null) {
			task.cancel(true);
		}
		scheduler.shutdownNow();
		worker.shutdownNow();
	}
}

package org.springframework.ide.vscode.commons.jandex;

import com.google.common.base.Supplier;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * In comparison to {@code Suppliers.memoize} this {@link Supplier} does NOT cache a failure,
 * which is signaled by the delegate returning {@code null}. Instead it retries the delegate
 * after a certain delay, which by default is 60 seconds.
 *
 * @param <T> type of the value
 */
final class RetryingMemoizedSupplier<T> implements Supplier<T> {

	static final long DEFAULT_RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(60);

	private final Supplier<T> delegate;
	private final long retryDelayMillis;
	private final LongSupplier clock;
	/**
	 * Volatile so the unlocked fast path sees a fully published value. failed and failedAt are
	 * only accessed under the lock.
	 */
	private volatile T value;
	private boolean failed;
	private long failedAt;

	RetryingMemoizedSupplier(Supplier<T> delegate) {
		this(delegate, DEFAULT_RETRY_DELAY_MILLIS, System::currentTimeMillis);
	}

	RetryingMemoizedSupplier(Supplier<T> delegate, long retryDelayMillis, LongSupplier clock) {
		this.delegate = delegate;
		this.retryDelayMillis = retryDelayMillis;
		this.clock = clock;
	}

	@Override
	public T get() {
		T v = value;
		// A non-null value is never recomputed.
		if (v != null) {
			return v;
		}
		synchronized (this) {
			v = value;
			if (v != null) {
				return v;
			}
			// E.g. a failure at t=0 with the default delay leaves the delegate uncalled until
			// t=60000. Until then every call returns null.
			if (failed && clock.getAsLong() - failedAt < retryDelayMillis) {
				// not yet eligible for retry - do not touch the delegate
				return null;
			}
			v = delegate.get();
			if (v == null) {
				failed = true;
				failedAt = clock.getAsLong();
			} else {
				value = v;
			}
			return v;
		}
	}
}

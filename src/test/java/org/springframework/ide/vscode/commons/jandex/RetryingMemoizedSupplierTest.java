/*
 * Drives RetryingMemoizedSupplier with a fake clock: a delegate, a retry delay of 100, and a time
 * source read from now[0].
 */
package org.springframework.ide.vscode.commons.jandex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryingMemoizedSupplierTest {

	@Test
	void retriesFailureAfterDelayThenMemoizesValue() {
		long[] now = { 0 };
		String[] next = { null };
		AtomicInteger calls = new AtomicInteger();
		RetryingMemoizedSupplier<String> supplier = new RetryingMemoizedSupplier<>(() -> {
			calls.incrementAndGet();
			return next[0];
		}, 100, () -> now[0]);

		assertNull(supplier.get());
		next[0] = "value";
		now[0] = 99;
		// At time 99, still inside the 100 delay, the null result is kept and the delegate is not
		// called again.
		assertNull(supplier.get());
		assertEquals(1, calls.get());

		now[0] = 100;
		// At time 100 the delay has passed, so the delegate runs again and its non-null value is
		// kept.
		assertEquals("value", supplier.get());
		next[0] = null;
		now[0] = 1000;
		// Once a value is held, later calls return it without calling the delegate, however much
		// time passes.
		assertEquals("value", supplier.get());
		assertEquals(2, calls.get());
	}
}

package com.miretra.mea2.testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for background work (threads, AsyncTasks, the backend) while running the paused main looper. */
public final class Wait
{
	private Wait()
	{
	}

	/** Runs the main looper's due tasks until the condition holds; fails after about millis of real time. */
	public static void until(long millis, BooleanSupplier condition)
	{
		// Robolectric's clock stands still, so the time is counted in sleeps.
		for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			if (waited > millis) {
				fail("Timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

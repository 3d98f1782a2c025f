/*
 * A Robolectric shadow of SystemClock whose sleep blocks the calling thread for real time; the
 * rest of the clock behaves as the paused clock it extends.
 */
package com.dalmelio.paipaikan;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The device's SystemClock.sleep really waits. Robolectric's returns at once, so a thread that
 * posts to the main looper and sleeps between posts (MainActivity.spark) would flood it.
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the sleeping thread can still see it.
			Thread.currentThread().interrupt();
		}
	}
}

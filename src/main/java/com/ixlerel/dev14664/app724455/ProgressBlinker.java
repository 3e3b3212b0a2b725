package com.ixlerel.dev14664.app724455;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second from start() until stop(). Starting a running
 * blinker changes nothing.
 */
public class ProgressBlinker {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public ProgressBlinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(repeater, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeater);
	}
}

package com.android.aql;

/**
 * The engine's HTTP client thread.
 */
public class HttpThread extends Thread {
	@Override
	public void run() {
		Network.httpThreadEntry();
	}
}

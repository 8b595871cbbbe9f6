package com.galrovex.nrg.skins.utils;

/**
 * Result of an asynchronous task. The result is delivered as onResult or onSuccess and a failure
 * as onError or onFailure: the callers use both names, so each pair reaches whichever one the
 * receiver overrides.
 */
public abstract class Callback<T> {

	/** Set while one success method hands on to the other, so that the two do not loop. */
	private boolean handingOn;

	public void onResult(T result) {
		handOn(result);
	}

	public void onSuccess(T result) {
		handOn(result);
	}

	private void handOn(T result) {
		if (!handingOn) {
			handingOn = true;
			try {
				// Reaches the overridden one of the pair; the other one returns here at once.
				onResult(result);
				onSuccess(result);
			} finally {
				handingOn = false;
			}
		}
	}

	public void onError() {
		onFailure();
	}

	public void onFailure() {
	}

	/** Overridden by receivers that take note of the task's end. */
	public void onDone() {
	}

	/** Called with the new skin when the skin the callback subscribed to changes. */
	public void onSkinUpdated(Object skin) {
	}
}

package com.galrovex.nrg.skins.utils;

/**
 * Result of an asynchronous task. Tasks report success with onResult and failure with onError or
 * onFailure; a receiver overrides onResult or onSuccess, and onError or onFailure.
 */
public abstract class Callback<T> {

	/** Hands on to onSuccess unless the receiver overrides it. */
	public void onResult(T result) {
		onSuccess(result);
	}

	public void onSuccess(T result) {
	}

	/** Hands on to onFailure unless the receiver overrides it. */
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

/*
 * Extends BaseRunner, built from a random type name and secure flag, so that each nextLong call
 * invokes the stored callback and yields the constant -1.
 */
package app.random.callback;

import app.function.Callback;

public final class CallbackRandom extends BaseRunner {

	final Callback callback;

	public CallbackRandom(final String randomType, final boolean secure, final Callback callback) {
		super(randomType, secure);

		this.callback = callback;
	}

	/** Runs the callback and always reports -1. */
	@Override
	public long nextLong() {
		this.callback.invoke();
		return -1L;
	}

}

/*
 * Builds the value on first get, under a lock; null results are rebuilt next time.
 */
package com.ralsalia.base.util;

public abstract class LazyValue<T> {

	private T value;

	protected abstract T create();

	public final T get() {
		synchronized (this) {
			if (value == null) {
				value = create();
			}
			return value;
		}
	}

}

/*
 * Base class for asynchronous results: Success and Fail repost onto the Handler given at
 * construction, where the subclass's onSuccess or onFail then runs.
 */
package com.zenmebex.common.utils;

import android.os.Handler;

public abstract class Callback<T> {
	private Handler handler = null;

	public Callback(Handler handler) {
		this.handler = handler;
	}

	public static final int SUCCESS = 1;

	public static final int FAILED = 0;

	public void Success(final T result) {

		// With a null handler, as DoNothingCallback passes, the result is dropped and no hook
		// runs.
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Anything thrown by the hook is swallowed, so it cannot escape into the
					// handler's looper.
					try {
						onSuccess(result);
					} catch (Throwable e) {

					}

				}
			});
		}
	}

	public void Fail(final T result, final Throwable error, final String message) {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					try {
						onFail(result, error, message);
					} catch (Throwable e) {
					}
				}
			});
		}
	}

	public abstract void onSuccess(T result);

	public abstract void onFail(T result, Throwable error, String message);

	public static class DoNothingCallback extends Callback<Object> {

		public DoNothingCallback() {
			super(null);
		}

		@Override
		public void onSuccess(Object result) {

		}

		@Override
		public void onFail(Object result, Throwable error, String message) {

		}

	}

	public Handler getHandler() {
		return handler;
	}
}

/*
 * Declares a single onStop callback that implementers must provide.
 */
package com.zenmebex.common.listener;

public interface LifeCycleListener {

	public void onStop();
}

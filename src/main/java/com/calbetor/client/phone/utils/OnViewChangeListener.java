package com.calbetor.client.phone.utils;

/**
 * picture slide listen
 * 
 */
public interface OnViewChangeListener {

	public void OnViewChange(int view);
}

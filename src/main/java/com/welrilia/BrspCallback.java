package com.welrilia;

/**
 * Base for BRSP event handlers. Subclasses must implement connection and sending state changes.
 * Every other callback does nothing unless overridden.
 */
public abstract class BrspCallback {



	/** 
	 * Called when the BLE connection state changes.
	 */
	public abstract void onConnectionStateChanged(Brsp brsp);

	/** 
     * Called when the Brsp state changes.
	 */
	public void onBrspStateChanged(Brsp brsp) {}

	/** 
	 * When the mode changes, this method is called.
	 */
	public void onBrspModeChanged(Brsp brsp) {}

	/** 
     * When data is received, this method is called.
	 */
	public void onDataReceived(Brsp brsp) {}

	/** 
     * Called when the sending state changes.
	 */
	public abstract void onSendingStateChanged(Brsp brsp);

	/** 
     * This method is called when there is a new RSSI value.
	 */
	public void onRssiUpdate(Brsp brsp) {}

	/** 
     * This method is called when there is an exception.
	 */
	public void onError(Brsp brsp, Exception e) {}
}

package com.sollevel.bus;

public class AlertEvent extends NetworkEvent
{
	/**
	 * @param network the network whose connection failed
	 */
	public AlertEvent(com.sollevel.conn.wlan.WifiNetwork network)
	{
		super(network);
	}

	/**
	 * The listener must be registered for AlertEvent, or the call throws ClassCastException.
	 */
	@Override
	protected void dispatchSelf(EventListener listener) {
		((TypedEventListener<AlertEvent>)listener).onEvent(this);
	}
}

package me.parlor.event;

/**
 * Declares one operation, sendEvent, which takes a single ParlorEvent.
 */
public interface ParlorEventTransmitter {
		
	public void sendEvent(me.parlor.event.ParlorEvent event);
}

package me.parlor.event;

/**
 * <em>ParlorEventReceiver</em> Receives and processes <em>ParlorEvent</em>'s from the ParlorEventClient
 *
 * <p> The <em>onMessage</em> Method will be called by the ParlorEventClient every-time a message is received
 *     from a channel which this <em>ParlorEventReceiver</em> subscribes to as per the
 *     <em>getChannels</em> return.</p>
 *
 * @see me.parlor.event.ParlorEvent
 */
public interface ParlorEventReceiver
{
    /**
     * This method is called when a new <em>ParlorEvent</em> is received.
     *
     * @param ev The new <em>ParlorEvent</em> to process
     *
     * @throws Exception An exception may be thrown by the receiver at your own discretion.
     *                      Exceptions are caught by the client.
     */
    public void onMessage(ParlorEvent ev) throws Exception;

    /**
     * Gets an array of all the Channels to which this <em>ParlorEventReceiver</em> wants to receive.
     *
     * <p>Just return null to receive all events from every channel.</p>
     *
     * @return An Array of Channel Names this <em>ParlorEventReceiver</em> is interested in.
     */
    public String[] getChannels();


    /**
     * Get the Name of the ParlorEventReceiver.
     *
     * @return The displayable name of the ParlorEventReceiver.
     */
    public String getName();
}

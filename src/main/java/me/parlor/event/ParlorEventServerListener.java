/*
 * Declares callbacks the server calls on new threads when sessions subscribe, unsubscribe or
 * complete handshake.
 */
package me.parlor.event;

public interface ParlorEventServerListener {
	public void onSubscribe(ParlorEventServerSession session,String channel);
	public void onUnsubscribe(ParlorEventServerSession session,String channel);
	public void onSessionEstablished(ParlorEventServerSession session,boolean has_channels,String[] channels);
}

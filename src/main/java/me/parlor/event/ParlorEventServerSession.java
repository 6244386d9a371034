/*
 * Keeps one client's state on the event server: a socket that can be replaced on reconnect, the
 * names of its subscribed channels, and two queues of outgoing wire strings. While a handshake is
 * pending, events wait in a hold queue. setSocketChannel resets the handshake, moving already
 * queued data into the hold, and then queues an #OK line. markHandshakeComplete moves the hold
 * back into the main queue, which the writer drains with outboundPeek and outboundPoll. Ping, pong
 * and connection timestamps supply the latency, write-idle and disconnect-duration figures.
 */
package me.parlor.event;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

public class ParlorEventServerSession {
	
	private String session_id;
	protected java.nio.channels.SocketChannel socket_channel;
	/**
	 * The queue the writer drains; control lines such as #OK and #SUBSCRIBED! always go here, even
	 * before the handshake completes.
	 */
	private ConcurrentLinkedQueue<String> outbound_data = new ConcurrentLinkedQueue<String>();
	/**
	 * Events wait here until markHandshakeComplete moves them, in order, onto outbound_data.
	 */
	private ConcurrentLinkedQueue<String> outbound_events_while_handshaking = new ConcurrentLinkedQueue<String>();

	protected java.util.Vector<String> channels = new java.util.Vector<String>();
	
	private long createdAt = System.currentTimeMillis();
	
	private long lastConnected;
	private long lastWrite;
	private long lastPing;
	private long latency;
	/**
	 * Zero means no #OK has been queued since the last handshake reset; wasOKSent depends on this.
	 */
	private long okSentAt;
	
	private ParlorEventServer server;
	private boolean handshake_complete;
	
	
	public ParlorEventServerSession(ParlorEventServer server, String session_id) {		
		
		this.server = server;
		
		handshake_complete = false;
		this.session_id = session_id;
		this.lastWrite = System.currentTimeMillis();
		this.lastPing = System.currentTimeMillis();
		this.lastConnected = System.currentTimeMillis();
		okSentAt = 0;
	}
	
	public int getOutboundQueueSize(){
		return outbound_events_while_handshaking.size()+outbound_data.size();
	}

	/**
	 * Appends the stored transmissions for every subscribed channel straight to the main queue, so
	 * they skip the handshake hold.
	 */
	public void sendStorage() {
		java.util.Enumeration<String> str_enum = channels.elements();
		while( str_enum.hasMoreElements() ){
			String chan_name = str_enum.nextElement();
			this.outbound_data.addAll(me.parlor.event.ChannelStorage.getTransmissionsFor(chan_name));
		}
	}

	public String[] getChannels() {
		return this.channels.toArray(new String[this.channels.size()]);
	}
	
	public int getChannelCount(){
		return channels.size();
	}
	
	public org.json.JSONArray getChannelsAsJSONArray(){
		JSONArray ra = new JSONArray();
		try{
			java.util.Enumeration<String> chans = channels.elements();
			while( chans.hasMoreElements() ){
				String chan = chans.nextElement();
				ra.put(chan);
			}
		}catch(Exception e){}
		return ra;
	}

	public String getClientIp() {
		if( socket_channel != null ){
			try{ 
				return socket_channel.socket().getInetAddress().getHostAddress();
			}catch(Exception e){return e.toString();}
		}
		return null;
	}

	public String outboundPeek() {
		return this.outbound_data.peek();
	}
	
	public String outboundPoll(){
		// Updated even when the queue is empty and null is returned, so getWriteIdle measures time
		// since the last poll attempt.
		this.lastWrite = System.currentTimeMillis();
		return this.outbound_data.poll();
	}

	public long getWriteIdle() {
		return System.currentTimeMillis()-lastWrite;
	}
	
	public boolean shouldPing(){
		// True once more than 5000 ms have passed since the last sendPing or since construction.
		return System.currentTimeMillis() - lastPing > 5000; // 5 seconds
	}

	/**
	 * A null channel records the disconnect time for getDisconnectedDuration. A non-null channel
	 * is mapped to this session id in server.sessionIds and answered with #OK.
	 */
	public synchronized void setSocketChannel(java.nio.channels.SocketChannel socket_channel, boolean is_client_new) {
		resetHandshake();
		if( socket_channel == null ){
			this.lastConnected = System.currentTimeMillis();
			this.socket_channel = null;
		}else{
			this.socket_channel = socket_channel;
			server.sessionIds.put(this.socket_channel, this.session_id);
			sendOK(is_client_new);
		}
	}
	
	public boolean isSocketChannel(java.nio.channels.SocketChannel sc){
		return this.socket_channel == sc;
	}

	private void sendOK(boolean is_client_new) {
		String inew = "E";
		// The flag is N if the session is under 10 s old, otherwise E. For an existing session
		// with a new client, each channel's #SUBSCRIBED! and stored transmissions are replayed
		// before #OK, so session abc gives #OKabc;E last.
		if( isNew() ){
			inew = "N";
		}else if( is_client_new ){
			java.util.Enumeration<String> str_enum = channels.elements();
			while( str_enum.hasMoreElements() ){
				String chan_name = str_enum.nextElement();
				addOutboundData("#SUBSCRIBED!"+chan_name);
				this.outbound_data.addAll(me.parlor.event.ChannelStorage.getTransmissionsFor(chan_name));
			}
		}
		addOutboundData("#OK"+this.session_id+";"+inew);
		okSentAt = System.currentTimeMillis();
	}
	
	public void sendPing(){
		lastPing = System.currentTimeMillis();
		this.addOutboundData("#PING"+String.valueOf(lastPing));
	}
	
	public long getPing(){
		return this.latency;
	}
	
	public void trashOldChannels(){
		// Collects names in a separate pass over a copy, because unsubscribe removes from
		// channels.
		java.util.Vector<String> chans = new java.util.Vector<String>();
		chans.addAll(channels);
		
		java.util.Vector<String> trash_list = new java.util.Vector<String>();
		java.util.Iterator<String> chit = chans.iterator();
		while( chit.hasNext() ){
			String chan_name = chit.next();
			if( !ParlorEventChannel.exists(chan_name) ){
				trash_list.add( chan_name );
			}
		}
		
		java.util.Iterator<String> trit = trash_list.iterator();
		while( trit.hasNext() ){
			String chan_name = trit.next();
			unsubscribe(chan_name);
		}
	}
	
	public void receivePong(String pong){
		try{
			// Drops the first five characters and parses the rest as milliseconds. If sendPing
			// wrote 1000 and this runs at 1040, latency becomes 40. A parse failure is printed and
			// leaves latency unchanged.
			String dat = pong.substring(5);
			long pong_time = Long.valueOf(dat);
			long delay = System.currentTimeMillis()-pong_time;
			this.latency = delay;
			server.log("Updated latency for "+this.session_id+" "+String.valueOf(latency)+"ms");
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
	}
	
	private synchronized void resetHandshake(){
		// Runs only after a completed handshake, so repeated resets before completion move
		// nothing.
		if( this.handshake_complete ){
			okSentAt = 0;
			this.handshake_complete = false;
			server.log("Putting outbound events on hold for "+this.session_id+" "+this.outbound_data.size()+" event(s)");
			// Moved one by one, so data that another thread adds meanwhile is moved too or stays queued.
			for( String dat = outbound_data.poll(); dat != null; dat = outbound_data.poll() ){
				outbound_events_while_handshaking.add(dat);
			}
		}
	}

	public long getDisconnectedDuration() {
		if( isSocketConnected() ){
			return 0;
		}
		// lastConnected is set at construction and whenever the socket is cleared.
		return System.currentTimeMillis()-this.lastConnected;
	}
	
	public boolean isNew(){
		return System.currentTimeMillis()-this.createdAt < 10000; // 10 seconds
	}

	public synchronized void markHandshakeComplete() {
		if( !handshake_complete ){
			this.handshake_complete = true;
			server.log("Restoring outbound events on hold for "+this.session_id+" "+this.outbound_events_while_handshaking.size()+" event(s)");
			for( String dat = outbound_events_while_handshaking.poll(); dat != null; dat = outbound_events_while_handshaking.poll() ){
				this.outbound_data.add(dat);
			}
		}
	}
	
	public boolean wasOKSent(){
		if( okSentAt == 0 ){
			return false;
		}
		// True within 5000 ms of the last #OK, or at any time once the handshake has completed.
		return System.currentTimeMillis()-okSentAt < 5000 || handshake_complete; // 5 seconds
	}

	public boolean isHandshakeComplete() {
		return this.handshake_complete;
	}

	public java.nio.channels.SocketChannel getSocketChannel() {
		return socket_channel;
	}

	public boolean isSocketConnected() {
		if( socket_channel != null ){ 
			return socket_channel.isConnected();
		 }
		return false;
	}

	public boolean isReadyToWrite() {
		// Re-queues #OK when connected without a handshake and no recent #OK. That line lands in
		// outbound_data before the emptiness check, so the method then returns true.
		if ( !this.handshake_complete && this.isSocketConnected() && !this.wasOKSent()) {
			System.err.println("OK SENT IN FUNNY WAY");
			sendOK(false);
		}
		return !this.outbound_data.isEmpty();
	}

	public synchronized boolean subscribe(String chan_name) {
		boolean rv = false;
		// A duplicate subscription changes nothing and returns false; a new one touches the
		// channel, queues #SUBSCRIBED! and notifies the server.
		if( !channels.contains(chan_name) ){
			ParlorEventChannel.touch(chan_name);
			channels.add(chan_name);
			addOutboundData("#SUBSCRIBED!"+chan_name);
			rv = true;
			server.onSubscribe(this, chan_name);
		}
		return rv;
	}
	
	public boolean isSubscribed(String chan_name) {
		return channels.contains(chan_name);
	}
	
	public synchronized boolean unsubscribe(String chan_name) {
		boolean rv = false;
		// Mirrors subscribe: an unknown name returns false; otherwise it queues #UNSUBSCRIBED! and
		// notifies the server.
		if( channels.contains(chan_name) ){
			channels.remove(chan_name);
			addOutboundData("#UNSUBSCRIBED!"+chan_name);
			rv = true;
			server.onUnsubscribe(this, chan_name);
		}
		return rv;
	}
	
	/**
	 * Events are held until the handshake completes, while addOutboundData always bypasses the
	 * hold. Synchronized with markHandshakeComplete, so no event is held after the hold is emptied.
	 */
	public synchronized void addOutboundEvent(ParlorEvent pev){
		String dat = pev.toString();
		if( isHandshakeComplete() ){
			this.outbound_data.add(dat);
		}else{
			this.outbound_events_while_handshaking.add(dat);
		}
	}
	
	public void addOutboundData(String dat){
		this.outbound_data.add(dat);
	}

	public String getSessionId() {
		return session_id;
	}
	
	public String toString(){
		return "#ID"+session_id;
	}
}

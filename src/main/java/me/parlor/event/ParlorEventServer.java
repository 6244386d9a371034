/*
 * Runs a non-blocking TCP server that trades newline-ended text lines with clients: JSON object
 * lines become ParlorEvents, and lines starting with "#" drive the session handshake,
 * subscriptions, channel storage and ping. A connection thread accepts sockets, collects each
 * socket's text into lines and writes each session's outbound queue. An event thread drains the
 * inbound queue into receivers whose channel lists match, and a cleanup thread sweeps sessions
 * once per second. sessionIds maps identified sockets to the client-chosen session id, so a client
 * that reconnects with the same "#ID" gets its existing session object back. start() launches the
 * threads; stop() clears keep_running and joins the event and connection threads.
 */
package me.parlor.event;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParlorEventServer implements Runnable,ParlorEventTransmitter {

	/**
	 * Opened in run() and also used by checkForWrites and writeKey, which run only inside run()'s
	 * loop on the connection thread.
	 */
	private Selector selector;
	private SelectionKey selectKey;
	private ServerSocketChannel socket;
	
	private String listen_host;
	private int listen_port;
	
	/**
	 * Incremented on the connection thread in handleParlorEvent and read by getEventsReceived
	 * without synchronization.
	 */
	private double events_received;
	
	/**
	 * Volatile because all three worker loops read it while stop() clears it from another thread.
	 */
	private volatile boolean keep_running;
	private boolean debug;
	private boolean log_io;
	
	/**
	 * Holds decoded text for each socket that has not yet been ended by a newline; readKey expects
	 * an entry for every accepted socket.
	 */
	private Hashtable<SocketChannel,StringBuffer> buffers;
	/**
	 * Holds the unsent tail of a line whose write was partial, keyed by socket, so it goes out
	 * before anything else.
	 */
	private Hashtable<SocketChannel,ByteBuffer> unwritten;
	/**
	 * Keyed by session id; a session stays here after its socket drops, until the cleanup sweep
	 * removes it.
	 */
	private Hashtable<String,ParlorEventServerSession> sessions;

	private ConcurrentLinkedQueue<ParlorEvent> inbound_events;
	private ConcurrentLinkedQueue<ParlorEvent> outbound_events;
	
	protected Hashtable<SocketChannel,String> sessionIds;
	
	private Thread connection_thread;
	private Thread event_thread;
	private Thread cleanup_thread;
	private Vector<ParlorEventReceiver> receivers;
	
	private Vector<ParlorEventServerListener> listeners;
	
	private PrintStream dout;
	
	/**
	 * A null host makes run() bind the wildcard address on the port.
	 */
	public ParlorEventServer(int port) {
		this(null,port);
	}
	
	public ParlorEventServer(String host,int port) {
		ChannelStorage.init();
		keep_running = true;
		sessions = new Hashtable<String,ParlorEventServerSession>();
		sessionIds = new Hashtable<SocketChannel,String>();
		buffers = new Hashtable<SocketChannel,StringBuffer>();
		unwritten = new Hashtable<SocketChannel,ByteBuffer>();
		inbound_events = new ConcurrentLinkedQueue<ParlorEvent>();
		outbound_events = new ConcurrentLinkedQueue<ParlorEvent>();
		receivers = new Vector<ParlorEventReceiver>();
		listeners = new Vector<ParlorEventServerListener>();
		listen_host = host;
		listen_port = port;
		debug = false;
		log_io = false;
	}
	
	/**
	 * Builds a snapshot for monitoring; if any put throws, the exception is logged and the partly
	 * filled object is still returned. "sockets" counts identified sockets, which can be fewer
	 * than session_count because disconnected sessions are kept.
	 */
	public JSONObject getStats() {
		JSONObject ro = new JSONObject();
		try {
			ro.put("inbound_queue", inbound_events.size());
			ro.put("outbound_queue", outbound_events.size());
			ro.put("session_count", sessions.size());
			ro.put("server_listeners", listeners.size());
			ro.put("receivers", receivers.size());

			JSONArray clients_array = new JSONArray();
			Enumeration<ParlorEventServerSession> senum = sessions.elements();
			while(senum.hasMoreElements()) {
				JSONObject cl = new JSONObject();
				ParlorEventServerSession pess = senum.nextElement();
				cl.put("id", pess.getSessionId());
				cl.put("channels", pess.getChannelCount());
				cl.put("outbound_queue", pess.getOutboundQueueSize());
				cl.put("ip", pess.getClientIp());
				cl.put("ping", pess.getPing());
				cl.put("write_idle", pess.getWriteIdle());
				cl.put("disconnected_duration", pess.getDisconnectedDuration());
				cl.put("connected", pess.isSocketConnected());
				clients_array.put(cl);
			}
			ro.put("sessions",clients_array);
			ro.put("sockets", sessionIds.size());
		} catch (Exception e) {
			logException(e);
		}
		return ro;
	}
	
	public JSONObject getReceiverBreakdown() {
		JSONObject ro = new JSONObject();
		try {
			// Iterates a clone so that receivers added or removed meanwhile cannot break the
			// iteration.
			Iterator<ParlorEventReceiver> en = ((Vector<ParlorEventReceiver>)receivers.clone()).iterator();
			while(en.hasNext()) {
				ParlorEventReceiver per = en.next();
				ro.put(per.getName(),per.getChannels());
			}
		} catch(Exception e) {
			logException(e);
		}
		return ro;
	}
	
	/**
	 * Replaces only the session maps, read buffers and inbound queue; receivers, listeners, the
	 * outbound queue and partial writes are kept, and sockets already open lose their session
	 * mapping.
	 */
	public void reset() {
		sessions = new Hashtable<String,ParlorEventServerSession>();
		sessionIds = new Hashtable<SocketChannel,String>();
		buffers = new Hashtable<SocketChannel,StringBuffer>();
		inbound_events = new ConcurrentLinkedQueue<ParlorEvent>();
	}
	
	public void setDebug(boolean v) {
		debug = v;
	}
	
	public void setLogIO(boolean v) {
		log_io = v;
	}
	
	/**
	 * Prints only when debug is on and a stream was set, with the class name coloured red by ANSI
	 * escapes.
	 */
	protected void log(String s) {
		if((debug)&&(dout != null)) {
			dout.println("\033[31mParlorEventServer\033[0m - "+s);
		}
	}
	
	protected void logException(Exception e) {
		if((debug)&&(dout != null)) {
			if(e != null) {
				e.printStackTrace(dout);
			} else {
				dout.println("ParlorEventClient - Null Exception Occured");
			}
		}
	}
	
	/**
	 * Wraps a non-PrintStream in a PrintStream; a null stream makes the PrintStream constructor
	 * throw, so it returns false and leaves dout unchanged.
	 */
	public boolean setDebugStream(OutputStream os) {
		boolean ro = false;
		try {
			if(os instanceof PrintStream) {
				dout = (PrintStream)os;
			} else {
				dout = new PrintStream(os);
			}
			ro = true;
		} catch(Exception e) {}
		return ro; 
	}
	
	/**
	 * Store data in the channel's storage and send its transmission line
	 * to every session subscribed to the channel.
	 */
	public void store(String channel_name,String data_name,JSONObject data) {
		// Storage is updated before broadcasting, so the line sent reflects the value just put.
		ChannelStorage cs = ChannelStorage.getChannelStorage(channel_name);
		cs.put(data_name, data);
		String line = cs.getTransmissionLine(data_name);
		// Copying the values into a Vector gives a fixed list, so sessions added or removed by
		// other threads do not affect this loop.
		Iterator<ParlorEventServerSession> sc_enum = new Vector<ParlorEventServerSession>(sessions.values()).iterator();
		while(sc_enum.hasNext()) {
			ParlorEventServerSession session = sc_enum.next();
			if(session.isSubscribed(channel_name)) {
				session.addOutboundData(line);
			}
		}
	}
	
	public ChannelStorage getChannelStorage(String channel_name) {
		return ChannelStorage.getChannelStorage(channel_name);
	}
	
	public void deleteChannelStorage(String channel_name) {
		ChannelStorage.deleteChannel(channel_name);
		// The channel name follows "#DELETE" with no separator.
		String line = "#DELETE"+channel_name;
		Iterator<ParlorEventServerSession> sc_enum = new Vector<ParlorEventServerSession>(sessions.values()).iterator();
		while(sc_enum.hasNext()) {
			ParlorEventServerSession session = sc_enum.next();
			if(session.isSubscribed(channel_name)) {
				session.addOutboundData(line);
			}
		}
	}
	
	public void addReceiver(ParlorEventReceiver rec) {
		// The duplicate check uses equals, so the same receiver added twice is held once.
		if(!receivers.contains(rec)) {
			receivers.add(rec);
			log("Receiver Added "+rec.getName());
		}
	}
	
	public void removeReceiver(ParlorEventReceiver rec) {
		if(receivers.contains(rec)) {
			receivers.remove(rec);
			log("Receiver Removed "+rec.getName());
		}
	}
	
	public void addListener(ParlorEventServerListener pesl) {
		if(!listeners.contains(pesl)) {
			listeners.add(pesl);
			log("Listener Added");
		}
	}
	
	public void removeListener(ParlorEventServerListener pesl) {
		if(listeners.contains(pesl)) {
			listeners.remove(pesl);
			log("Listener Removed");
		}
	}
	
	/**
	 * Subscribe the session to the event's channel (except "all" and "event-server")
	 * and to any channel named in the event's "subscribe" field, then add the event
	 * to the inbound event queue.
	 */
	protected void handleParlorEvent(ParlorEventServerSession session,ParlorEvent pev) {
		// A null channel is treated as "all"; "all" and "event-server" never cause an automatic
		// subscription, any other channel subscribes the sender.
		String channel = pev.getChannel();
		ParlorEventChannel.touch(channel);
		if(channel == null) {
			channel = "all";
		}
		if((!"all".equals(channel))&&(!"event-server".equals(channel))) {
			if(!session.isSubscribed(channel)) {
				session.subscribe(channel);
			}
		}
		if(pev.hasEventField("subscribe")) {
			String sChannel = pev.getEventString("subscribe",null);
			if(!session.isSubscribed(sChannel)) {
				session.subscribe(sChannel);
			}
		}
		// Counted before queueing; the event thread delivers it later through processEvents.
		events_received++;
		inbound_events.add(pev);
	}
	
	/**
	 * Handles at most one event per call, and sleeps 10 ms when the queue is empty so the event
	 * thread's loop does not spin.
	 */
	public void processEvents() throws Exception {
		if(!inbound_events.isEmpty()) {
			ParlorEvent pev = inbound_events.poll();
			if(pev != null) {
				fireEvent(pev);
			}
		} else {
			Thread.sleep(10);
		}
	}
	
	/**
	 * Runs receivers synchronously on the calling thread; an "all" event goes to every receiver,
	 * other events only to receivers whose channel list is null or contains the channel. An
	 * exception from one receiver is printed and does not stop the rest.
	 */
	public void fireEvent(ParlorEvent pev) {
		String channel = pev.getChannel();
		if(channel == null) {
			channel = "all";
		}
		Iterator<ParlorEventReceiver> en = ((Vector<ParlorEventReceiver>)receivers.clone()).iterator();
		while(en.hasNext()) {
			ParlorEventReceiver per = en.next();
			try {
				if("all".equals(channel)) {
					per.onMessage(pev);
				} else {
					if(matchesArrayOrIsNull(per.getChannels(),channel)) {
						per.onMessage(pev);
					}
				}
			} catch(Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	public double getEventsReceived() {
		return events_received;
	}

	/**
	 * A null list means the receiver takes every channel; matching ignores case, so ["News"]
	 * matches "news".
	 */
	private boolean matchesArrayOrIsNull(String[] ary,String item) {
		if((ary == null)||(item == null)) {return true;}
		for(int i=0;i<ary.length;i++) {
			String chan_name = ary[i];
			if(chan_name.toLowerCase().equals(item.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Synchronized so two threads asking for a new id get one shared session; a null id returns
	 * null instead of creating one.
	 */
	private synchronized ParlorEventServerSession getOrCreateSession(String session_id) {
		if(session_id != null) {
			ParlorEventServerSession session = sessions.get(session_id);
			if(session == null) {
				session = new ParlorEventServerSession(this,session_id);
				sessions.put(session_id, session);
			}
			return session;
		}
		return null;
	}
	
	private synchronized String getSessionId(SocketChannel chan) {
		return sessionIds.get(chan);
	}
	
	@Override
	public void sendEvent(ParlorEvent pev) {
		String chan_name = pev.getChannel();
		ParlorEventChannel.touch(chan_name);
		if(chan_name.equals("all")) {
			Iterator<ParlorEventServerSession> session_iterator = new Vector<ParlorEventServerSession>(sessions.values()).iterator();
			while(session_iterator.hasNext()) {
				ParlorEventServerSession session = session_iterator.next();
				session.addOutboundEvent(pev);
			}
		} else {
			Iterator<ParlorEventServerSession> session_iterator = new Vector<ParlorEventServerSession>(sessions.values()).iterator();
			while(session_iterator.hasNext()) {
				ParlorEventServerSession session = session_iterator.next();
				if(session.isSubscribed(chan_name)) {
					session.addOutboundEvent(pev);
				}
			}
		}
	}
	
	/**
	 * Called before each select: for every identified socket with queued output or a ping due, it
	 * adds OP_WRITE so the next select reports the key writable. Sockets no longer connected are
	 * dropped from sessionIds, and any exception only skips that socket.
	 */
	private void checkForWrites() {
		Iterator<SocketChannel> socket_iterator = sessionIds.keySet().iterator();
		while(socket_iterator.hasNext()) {
			try {
				SocketChannel nextChannel = socket_iterator.next();
				ParlorEventServerSession session = getOrCreateSession(getSessionId(nextChannel));
				if(nextChannel.isConnected()) {
					if(session.isReadyToWrite()||session.shouldPing()) {
						if(session.shouldPing()) {
							session.sendPing();
						}
						SelectionKey nextKey = nextChannel.keyFor(selector);
						if((nextKey.isValid())) {
							nextKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
						}
					}
				} else {
					socket_iterator.remove();
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Each thread is created only when its field is null and started only when not alive, so
	 * repeated calls do not add threads. The worker loops also exit when their field no longer
	 * points at them, and null the field so a later start() builds a new thread.
	 */
	public void start() {
		keep_running = true;
		if(connection_thread == null) {
			connection_thread = new Thread(this);
		}
		if(!connection_thread.isAlive()) {
			connection_thread.start();
		}
		
		if(event_thread == null) {
			event_thread = new Thread() {
				public void run() {
					while((keep_running)&&(event_thread == this)) {
						try {
							processEvents();
						} catch(Exception e) {
							e.printStackTrace(System.err);
						}
					}
					event_thread = null;
				}
			};
		}
		if(!event_thread.isAlive()) {
			event_thread.start();
		}
		
		if(cleanup_thread == null) {
			cleanup_thread = new Thread() {
				public void run() {
					while((keep_running)&&(cleanup_thread == this)) {
						try {
							Thread.sleep(1000);
							// A Hashtable's methods lock on the table itself, so holding this
							// monitor blocks other session map operations during the sweep.
							synchronized(sessions) {
								doCleanupStuff();
							}
							ParlorEventChannel.flush();
						}catch(Exception e) {
							e.printStackTrace(System.err);
						}
					}
					cleanup_thread = null;
				}
			};
		}
		if(!cleanup_thread.isAlive()) {
			cleanup_thread.start();
		}
	}
	
	/**
	 * Removes sessions whose disconnected duration exceeds 1000*60*15 = 900000, fifteen minutes if
	 * the duration is in milliseconds; a connected session is kept as long as that duration stays
	 * below the limit.
	 */
	public void doCleanupStuff() {
		Iterator<ParlorEventServerSession> sc_enum = sessions.values().iterator();
		while(sc_enum.hasNext()) {
			ParlorEventServerSession session = sc_enum.next();
			if(session != null) {
				session.trashOldChannels();
				if(session.getDisconnectedDuration() > 1000*60*15) {
					log("Closed Channel, disconnected too long "+session.getSessionId());
					sc_enum.remove();
				}
			}
		}
	}
	
	/**
	 * The cleanup thread is not joined; it ends after its current one-second sleep. The connection
	 * thread notices the flag within one 100 ms select.
	 */
	public void stop() {
		keep_running = false;
		if(event_thread != null) {
			try {
				if(event_thread.isAlive()) {
					event_thread.join();
				}
			}catch(Exception e) {
				e.printStackTrace(System.err);
			}
		}
		if(connection_thread != null) {
			try {
				if(connection_thread.isAlive()) {
					connection_thread.join();
				}
			}catch(Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * If opening or binding fails, keep_running is set false so the loop is skipped. Otherwise
	 * each pass raises write interest, waits up to 100 ms, then handles accept, read and write
	 * keys in that order of checks.
	 */
	public void run() {
		try {
			log("EventServer Creating socket "+listen_host+":"+String.valueOf(listen_port)+" ...");
			selector = Selector.open( );
			socket = ServerSocketChannel.open();
			InetSocketAddress addr = new InetSocketAddress(listen_port);
			if(listen_host != null) {
				addr = new InetSocketAddress(listen_host,listen_port);
			}
			socket.bind(addr);
			socket.configureBlocking(false);
			int ops = socket.validOps();
			// The server channel's validOps is accept only, so this key reports new connections.
			selectKey = socket.register(selector, ops, null);
			log("EventServer Socket Established!");
		} catch(Exception server_crash) {
			log("Couldn't start EventServer!");
			server_crash.printStackTrace(System.err);
			keep_running = false;
		}
		// Keep server running
		try {
		while (keep_running) {    	   	  
		   checkForWrites();
		   selector.select(100); 
		   Set<SelectionKey> pKeys = selector.selectedKeys();
		   Iterator<SelectionKey> pIterator = pKeys.iterator();
		       while (pIterator.hasNext()) {
		    	   SelectionKey myKey = pIterator.next();
		    	   if(myKey.isValid()) {
				       if (myKey.isAcceptable()) {
				    	   SocketChannel nodeClient = socket.accept( );
				    	   // The text buffer must exist before reads start, since readKey appends
				    	   // to it without a null check.
				    	   buffers.put(nodeClient, new StringBuffer());
				    	   nodeClient.configureBlocking(false);
				    	   // The attached 2048-byte buffer bounds one read; text beyond it arrives
				    	   // in later reads.
				    	   nodeClient.register(selector, SelectionKey.OP_READ, ByteBuffer.allocate(2048));
				    	   log("Connection Accepted: "+nodeClient.getLocalAddress()+"\n");
				       } else if(myKey.isReadable()) {
				    	   try {
				    		   readKey(myKey);
				    	   }catch(Exception e) {
				    		   // Any read or write failure closes the socket and detaches it from
				    		   // its session.
				    		   disconnectSelectionKey(myKey);
				    		   if(debug) {
				    		   e.printStackTrace(System.err);
				    		   }
				    	   }
				       } else if(myKey.isWritable()) {
				    	   try {
				    		   writeKey(myKey);
				    	   }catch(Exception e) {
				    		   disconnectSelectionKey(myKey);
				    		   if(debug) {
				    		   e.printStackTrace(System.err);
				    		   }
				    	   }
				       }   
		    	   }
		    	  // Removing the key from the selected set is required, or the selector would
		    	  // report it again without new readiness.
		    	  pIterator.remove();
		       }
		   }
		if(socket != null) {
			try {
				// Only identified sockets are closed here, before the server socket and selector.
				Iterator<SocketChannel> socket_iterator = sessionIds.keySet().iterator();
				while(socket_iterator.hasNext()) {
					try {
						SocketChannel nextChannel = socket_iterator.next();
						nextChannel.close();
					}catch(Exception ce) {
						ce.printStackTrace(System.err);
					}
				}
				socket.close();
				selector.close();
			}catch(Exception e) {
				e.printStackTrace(System.err);
			}
		}
		} catch(Exception server_crash) {
			server_crash.printStackTrace(System.err);
		}
		// Clearing the field lets a later start() create a new connection thread.
		connection_thread = null;
	}
	
	protected void disconnectSelectionKey(SelectionKey key) {
    	 SocketChannel socketChannel = (SocketChannel)key.channel();
    	 disconnectSocketChannel(socketChannel);
    	 key.cancel();
	}
	
	/**
	 * The session is detached only if this socket is still its current one, so a client that
	 * already reconnected on a new socket keeps it. The session itself stays in sessions for
	 * reconnection or cleanup.
	 */
	protected void disconnectSocketChannel(SocketChannel chan) {
		try {
    		 if(sessionIds.containsKey(chan)) {
    			ParlorEventServerSession pes = getOrCreateSession(getSessionId(chan));
    			if(pes != null) {
    				if(pes.isSocketChannel(chan)) {
    					pes.setSocketChannel(null,false);
    				}
    			}
    			sessionIds.remove(chan);
    		 }
    		 unwritten.remove(chan);
    		 buffers.remove(chan);
             chan.close();
    	 }catch(Exception e) {
    		 e.printStackTrace(System.err);
    	 }
	}
	
	/**
	 * Decodes the bytes read into the buffer, and leaves at its start the first bytes of a
	 * character that the next read completes.
	 */
	public static String bb_to_str(ByteBuffer buffer) {
	    // flip switches to reading, decoding with endOfInput false leaves an incomplete trailing
	    // character undecoded, and compact moves those bytes to the front and returns to write
	    // mode. Example: a two-byte character cut after its first byte yields the text before it,
	    // and that byte waits for the next read to finish it.
	    buffer.flip();
	    CharBuffer chars = CharBuffer.allocate(buffer.remaining());
	    Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPLACE).decode(buffer, chars, false);
	    buffer.compact();
	    chars.flip();
	    return chars.toString();
	}
	
	/**
	 * Starts a separate thread per listener, so a slow listener does not hold up the caller and
	 * calls may finish in any order.
	 */
	protected void onSubscribe(ParlorEventServerSession session,String channel) {
		Iterator<ParlorEventServerListener> en = listeners.iterator();
		while(en.hasNext()) {
			ParlorEventServerListener pesl = en.next();
			Thread t = new Thread() {
				public void run() {
					pesl.onSubscribe(session, channel);
				}
			};
			t.start();
		}
	}
	
	protected void onUnsubscribe(ParlorEventServerSession session,String channel) {
		Iterator<ParlorEventServerListener> en = listeners.iterator();
		while(en.hasNext()) {
			ParlorEventServerListener pesl = en.next();
			Thread t = new Thread() {
				public void run() {
					pesl.onUnsubscribe(session, channel);
				}
			};
			t.start();
		}
	}
	
	private void readKey(SelectionKey key) throws Exception{
		
			SocketChannel nodeClient = (SocketChannel)key.channel();
				ByteBuffer nodeBuffer = (ByteBuffer)key.attachment();
				
				// A negative count means end of stream: the client closed, so the key is
				// disconnected.
				if(nodeClient.read(nodeBuffer) < 0) {
					// End of stream: the client is gone
					disconnectSelectionKey(key);
					return;
				}
				// Start building the message
				String result =  bb_to_str(nodeBuffer);  
				StringBuffer incomingData = buffers.get(nodeClient);
				
				incomingData.append(result);
				
				try {
					// Each complete line is cut from the front of the buffer; text after the last
					// newline stays for the next read.
					int nl_index = incomingData.indexOf("\n");
					while(nl_index >= 0) {
						// \p{C} strips control and format characters, including carriage returns,
						// before the line is trimmed and tested.
						String line = incomingData.substring(0, nl_index).replaceAll("\\p{C}", "");
						if(log_io) {
							log("INCOMING DATA - "+line);
						}
						incomingData.delete(0, nl_index+1);
						line = line.trim();
						if(!"".equals(line)) {
							String session_id = getSessionId(nodeClient);
							ParlorEventServerSession session = getOrCreateSession(session_id);
							 // JSON events, #READY, #SUBSCRIBE, #UNSUBSCRIBE, #PING and #PONG need
							 // an identified session; without one such a line ends in the final
							 // branch and is only logged.
							 if((line.startsWith("{"))&&(line.endsWith("}"))&&(session != null)) {
								 ParlorEvent pev = new ParlorEvent(line);
								 handleParlorEvent(session,pev);
							 } else if(line.startsWith("#ID")) {
								 // "#IDabc;N" gives session id "abc" with is_client_new true. An
								 // "#ID" with no id makes nextToken throw, and the outer catch
								 // then stops this batch, leaving later lines buffered until the
								 // next read.
								 String dat = line.substring(3);
								 StringTokenizer st = new StringTokenizer(dat,";");
								 session_id = st.nextToken();
								 boolean is_client_new = false;
								 if(st.hasMoreTokens()) {
									 is_client_new = "N".equals(st.nextToken());
								 }
								 session = getOrCreateSession(session_id);
								 log("Session Identified! "+session_id);
								 session.setSocketChannel(nodeClient,is_client_new);
							 } else if((line.startsWith("#READY"))&&(session != null)) {
								 // Sends stored channel data and marks the handshake done, then
								 // tells each listener on its own thread along with the session's
								 // channels.
								 session.sendStorage();
								 session.markHandshakeComplete();
								 final ParlorEventServerSession f_session = session;
								 Iterator<ParlorEventServerListener> en = listeners.iterator();
								 while(en.hasNext()) {
									final ParlorEventServerListener pesl = en.next();
									Thread t = new Thread() {
										public void run() {
											String[] channels = f_session.getChannels();
											pesl.onSessionEstablished(f_session, (channels.length > 0), channels);
										}
									};
									t.start();
								 }
								 
							 /* Subscribe / Unsubscribe Protocol */
							 } else if((line.startsWith("#SUBSCRIBE"))&&(session != null)) {
								 // Skips the 10 characters of "#SUBSCRIBE"; "#SUBSCRIBEa;b"
								 // subscribes to "a" and "b". "#UNSUBSCRIBE" does not match this
								 // prefix, so it reaches the next branch.
								 String dat = line.substring(10);
								 StringTokenizer st = new StringTokenizer(dat,";");
								 while(st.hasMoreTokens()) {
									 String channel = st.nextToken();
									 session.subscribe(channel);
								 }
							 } else if((line.startsWith("#UNSUBSCRIBE"))&&(session != null)) {
								 String dat = line.substring(12);
								 StringTokenizer st = new StringTokenizer(dat,";");
								 while(st.hasMoreTokens()) {
									 String channel = st.nextToken();
									 session.unsubscribe(channel);
								 }
							 } else if((line.startsWith("#STORE"))||(line.startsWith("#DELETE"))) {
								 log("Received Storage "+line);
								 ChannelStorage.receiveTransmissionLine(line);
							} else if((line.startsWith("#PING"))&&(session != null)) {
								 // Echoes the payload, so "#PING123" is answered with "#PONG123".
								 String dat = line.substring(5);
								 session.addOutboundData("#PONG"+dat);
							 } else if((line.startsWith("#PONG"))&&(session != null)) {
								 session.receivePong(line);
							 } else {
								 if(session != null) {
									 session.addOutboundData("#UNKNOWN");
								 }
								 log("Unexpected Data! from UNKNOWN SESSION!: "+line);
							 }
						}
						// Searched again after each deletion, since the buffer shifted.
						nl_index = incomingData.indexOf("\n");
					}
				}catch(Exception e) {
					e.printStackTrace(System.err);
		        }
	}
	
	/**
	 * Sends queued lines in order while the session reports ready. A line is only peeked and
	 * removed from the queue after it is fully written, so a partial write loses nothing. Write
	 * interest is dropped once the queue is drained, or at once for an unidentified socket, so the
	 * selector does not keep reporting the key writable.
	 */
	private void writeKey(SelectionKey key) throws Exception {
		SocketChannel socketChannel = (SocketChannel)key.channel();
		String session_id = getSessionId(socketChannel);
		if(session_id != null) {
			ParlorEventServerSession session = getOrCreateSession(session_id);
			while(session.isReadyToWrite()) {
				String line = session.outboundPeek();
				if(line != null) {
					// A leftover buffer always belongs to the peeked line, since that line was not
					// polled after the partial write.
					ByteBuffer buf = unwritten.remove(socketChannel);
					if(buf == null) {
						String data = line+"\n";
						if(log_io) {
							log("OUTGOING DATA - "+line);
						}
						byte[] evbytes = data.getBytes("UTF-8");
						buf = ByteBuffer.wrap(evbytes);
					}
					socketChannel.write( buf );
					// Stop on a partial write; the rest of the line goes out first when the socket is writable again
					if(buf.remaining() > 0) {
						unwritten.put(socketChannel, buf);
						break;
					}
					session.outboundPoll();
				}
			}
			if(!session.isReadyToWrite()) {
				key.interestOps( SelectionKey.OP_READ);
			}
		} else {
			key.interestOps( SelectionKey.OP_READ);
		}
		
	}
	
}

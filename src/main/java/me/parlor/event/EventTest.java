/*
 * Runs a round-trip load test of the event server and client in one process. It starts a server on
 * the given host (default localhost) at port 44984, connects a client and gives each a receiver.
 * Every event sent carries a random number that is first added to serverItems or clientItems; the
 * receiving side removes it on arrival. A watcher thread prints the outstanding counts each
 * second. Once sending is done, empty lists mean every event arrived.
 */
package me.parlor.event;

import java.util.Random;
import java.util.Vector;

import org.json.JSONObject;

public class EventTest {

	/**
	 * Numbers still awaited; each receiver callback removes a number from the list on its own
	 * side.
	 */
	public static Vector<Long> clientItems = new Vector<Long>();
	public static Vector<Long> serverItems = new Vector<Long>();
	public static boolean testing;

	public static void main(String args[]) {
		String host = "localhost";
		if(args.length>0) host = args[0];

		System.err.println("");
		System.err.println("Host is set to " + host);	
		System.err.println("");

		// setup server
		ParlorEventServer pes = new ParlorEventServer(host,44984);
		pes.setDebug(true);
		pes.setDebugStream(System.err);
		
		// setup a server receiver
		ParlorEventReceiver per = new ParlorEventReceiver() {
			public void onMessage(ParlorEvent message) throws Exception {
				// Boxing to Long makes remove pick remove(Object) rather than remove(int index),
				// and a missing "rand" yields 0, which randomNumber never produces, so such events
				// match nothing.
				Long rand = new Long(message.optLong("rand",0));
				if(serverItems.contains(rand)) {
					serverItems.remove(rand);	
				}
			}
			public String[] getChannels() { return new String[] { "channel1" }; }
			public String getName() { return "serverDemoReceiver"; }
		};
		ParlorEventServerListener pesl = new ParlorEventServerListener() {
			public void onSubscribe(ParlorEventServerSession session, String channel) {
				System.err.println("SUBSCRIBED(" + session.getSessionId() + "): " + channel);
			}
			public void onUnsubscribe(ParlorEventServerSession session, String channel) {
				System.err.println("UNSUBSCRIBED(" + session.getSessionId() + "): " + channel);
			}

			@Override
			public void onSessionEstablished(ParlorEventServerSession pess,
					boolean resume, String[] resume_channels) {
				// Only resumed sessions print, with the count of channels they carried back.
				if(resume==true) {
					System.err.println("RESUMING CHANNELS! " + String.valueOf(resume_channels.length));
				}
			}
			
		};
		
		pes.addReceiver(per);
		pes.addListener(pesl);	
		pes.start();

		// setup client
		ParlorEventClient pec = new ParlorEventClient(host,44984);
		pec.setDebug(true);
		pec.setDebugStream(System.err);
		pec.setLogIO(false);
		pec.connect(); 
		pec.subscribe("test-subscribe");
		pec.unsubscribe("test-subscribe");

		// setup a client receiver
		ParlorEventReceiver per2 = new ParlorEventReceiver() {
			public void onMessage(ParlorEvent message) throws Exception {
				Long rand = new Long(message.optLong("rand",0));
				if(clientItems.contains(rand)) {
					clientItems.remove(rand);	
				}
			}
			public String[] getChannels() { return new String[] { "channel1" }; }
			public String getName() { return "clientDemoReceiver"; }
		};
		pec.addReceiver(per2);

		// send a quick event!!!
		long rnd = randomNumber();
		// Listed before sending, so a fast reply can't arrive before its number is there to
		// remove.
		serverItems.add(new Long(rnd));
		pec.sendEvent(ParlorEvent.build("channel1","ping").chainPut("rand",rnd));
		
		// send a quick store!!!
		try {
			JSONObject jsprofile = new JSONObject();
			jsprofile.put("nickname","jdoe");
			jsprofile.put("age",33);
			pec.store("channel1","profile",jsprofile);
		}
		catch(Exception e) {
		
		}

		// wait a bit
		try { Thread.sleep(3000); } catch(Exception e) { }
		
		startWatcher(pes,pec);
		
		// Each round sends 4 events, 2 from each side on "channel1" and "all", so 200000 events in
		// total. Each number is listed before its event is sent, so that it is there when it arrives.
		for(int i=0; i<50000; i++) {
			try {
				long rnd1 = randomNumber();
				serverItems.add(new Long(rnd1));
				pec.sendEvent(ParlorEvent.build("channel1","ping").chainPut("rand",rnd1));
	
				long rnd2 = randomNumber();
				serverItems.add(new Long(rnd2));
				pec.sendEvent(ParlorEvent.build("all","ping").chainPut("rand",rnd2));

				long rnd3 = randomNumber();
				clientItems.add(new Long(rnd3));
				pes.sendEvent(ParlorEvent.build("channel1","ping").chainPut("rand",rnd3));
	
				long rnd4 = randomNumber();
				clientItems.add(new Long(rnd4));
				pes.sendEvent(ParlorEvent.build("all","ping").chainPut("rand",rnd4));
				
				// The 1 ms pause per round makes the loop last at least 50 seconds over 50000
				// rounds.
				Thread.sleep(1);
			}
			catch(Exception e) {
				e.printStackTrace(System.err);
			}
		}

		// Leaves 2 seconds for events still in flight before the watcher stops, then 2 more before
		// the final count.
		try { Thread.sleep(2000); } catch(Exception e) { }
		
		stopWatcher();

		try { Thread.sleep(2000); } catch(Exception e) { }
	
		System.err.println("");
		// Success needs both lists empty; any leftover number is an event that never reached a
		// receiver.
		if(serverItems.size()==0 && clientItems.size()==0) {
			System.err.println("NO CLOGGED EVENTS!");
		}
		else {	
			System.err.println("SOME EVENTS NEVER MADE IT :-(");
		}				
		// Ends the process outright, so server and client threads need no separate shutdown.
		System.exit(0);
	}

	/**
	 * testing is set inside the new thread, so a stopWatcher call made before that thread starts
	 * would be overwritten.
	 */
	public static void startWatcher(final ParlorEventServer pes, final ParlorEventClient pec) {
		Thread watcher = new Thread() {
			public void run() {
				testing=true;
				while(testing) {	
					try {
						System.err.println("");
						System.err.println("serverIsWaitingOn: " + String.valueOf(serverItems.size()) + " events");
						System.err.println("clientIsWaitingOn: " + String.valueOf(clientItems.size()) + " events");
						System.err.println("ServerReceiver: " + String.valueOf(pes.getEventsReceived()));
						System.err.println("ClientReceiver: " + String.valueOf(pec.getEventsReceived()));								
						Thread.sleep(1000);
					}
					catch(Exception e) { }
				}
			}
		};
		watcher.start();
	}
	
	public static void stopWatcher() {
		testing=false;
	}

	/**
	 * nextInt(1000000000) gives 0 to 999999999; adding 1 shifts this to 1 through 1000000000.
	 * Duplicates can occur, and each copy is removed once.
	 */
	public static long randomNumber() {
		Random rand = new Random();
		return rand.nextInt(1000000000) + 1L;
	}
}

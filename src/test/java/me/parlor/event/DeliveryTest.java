/*
 * Checks which receivers and clients get an event, by channel and in both directions, and how a
 * client comes to subscribe. Collectors are registered before the server starts or the client
 * connects. The tests send events, wait with eventually for the last expected arrival, and then
 * compare the collected type lists and the stats of both sides. In these assertions an all event
 * reaches every receiver, while a named channel reaches only the receivers that asked for it or
 * that asked for none.
 */
package me.parlor.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** Events from client to server and back, the channels they reach, and subscribing. */
public class DeliveryTest extends Loopback {

	@Test
	public void clientEventReachesTheServerReceiversOfItsChannel() throws Exception {
		// Receiver c1 asks for channel C1 yet is expected to get events sent on c1; any gives no
		// channel list, and c2 asks for c2.
		Collector c1 = new Collector("c1", "C1"), any = new Collector("any"), c2 = new Collector("c2", "c2");
		ParlorEventServer server = startServer(c1, any, c2);
		ParlorEventClient client = connectClient();
		client.sendEvent(ParlorEvent.build("c1", "one"));
		client.sendEvent(ParlorEvent.build("all", "two"));
		eventually(5000, () -> c2.events.size() == 1);
		assertEquals(Arrays.asList("one", "two"), c1.types());
		assertEquals(Arrays.asList("one", "two"), any.types());
		assertEquals(Arrays.asList("two"), c2.types());
		assertEquals(2.0, server.getEventsReceived(), 0);

		// Parsed from its toString form; the receiver with no channels has no key, and the one
		// that asked for C1 appears under c1.
		JSONObject breakdown = new JSONObject(server.getReceiverBreakdown().toString());
		assertEquals("C1", breakdown.getJSONArray("c1").getString(0));
		assertFalse(breakdown.has("any"));
		JSONObject stats = server.getStats();
		assertEquals(1, stats.getInt("session_count"));
		assertEquals(3, stats.getInt("receivers"));
		// sending on c1 subscribed the client, and the client took the confirmation
		assertEquals(1, session(server, client).getInt("channels"));
		eventually(5000, () -> client.getStats().getJSONArray("channels").toList().equals(Arrays.asList("c1")));
		assertTrue(client.getStats().getBoolean("connected"));
	}

	@Test
	public void serverEventReachesSubscribedClientsAndTheirReceiversOfItsChannel() throws Exception {
		ParlorEventServer server = startServer();
		Collector a1 = new Collector("a1", "c1"), a2 = new Collector("a2", "c2"), b = new Collector("b");
		ParlorEventClient clientA = connectClient(a1, a2), clientB = connectClient(b);
		clientA.subscribe("c1");
		clientA.subscribe("c2");
		established(server, clientB);
		// clientB only has to be established, since it subscribes to nothing and should get only
		// the all event.
		eventually(5000, () -> session(server, clientA) != null && session(server, clientA).getInt("channels") == 2);
		server.sendEvent(ParlorEvent.build("c1", "one"));
		server.sendEvent(ParlorEvent.build("c2", "two"));
		server.sendEvent(ParlorEvent.build("all", "three"));
		eventually(5000, () -> a2.events.size() == 2 && b.events.size() == 1);
		// The exact lists show that c1 events skip a2, c2 events skip a1, and b gets only the all
		// event.
		assertEquals(Arrays.asList("one", "three"), a1.types());
		assertEquals(Arrays.asList("two", "three"), a2.types());
		assertEquals(Arrays.asList("three"), b.types());
		assertEquals(3.0, clientA.getEventsReceived(), 0);
		assertEquals(2, clientA.getStats().getInt("channel_count"));
	}

	@Test
	public void serverSendsWhileSessionsAreCreated() throws Exception {
		ParlorEventServer server = startServer();
		identifiedPeer("first");
		AtomicBoolean stop = new AtomicBoolean();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// Sends on all in a tight loop while 30 more peers identify, so sending overlaps with
		// session creation; any exception is handed back through failure and checked after join.
		Thread sender = new Thread(() -> {
			try {
				while(!stop.get()) server.sendEvent(ParlorEvent.build("all", "x"));
			} catch(Exception e) {
				failure.set(e);
			}
		});
		sender.start();
		for(int i = 0; i < 30; i++) identifiedPeer("next" + i);
		stop.set(true);
		sender.join();
		assertNull(failure.get());
	}

	@Test
	public void subscribingCallsTheServerListeners() throws Exception {
		// A concurrent list, since the listener writes to it while eventually reads it from the
		// test thread.
		List<String> calls = new CopyOnWriteArrayList<String>();
		ParlorEventServer server = startServer();
		server.addListener(new ParlorEventServerListener() {
			public void onSubscribe(ParlorEventServerSession session, String channel) { calls.add("+" + channel); }
			public void onUnsubscribe(ParlorEventServerSession session, String channel) { calls.add("-" + channel); }
			public void onSessionEstablished(ParlorEventServerSession session, boolean has_channels, String[] channels) {
				calls.add("ready " + has_channels);
			}
		});
		ParlorEventClient client = connectClient();
		eventually(5000, () -> calls.contains("ready false"));
		client.subscribe("c1");
		eventually(5000, () -> calls.contains("+c1"));
		client.unsubscribe("c1");
		// Sending on c2 and naming c3 under the subscribe key of _event both count as subscribing,
		// which gives five calls in all.
		client.sendEvent(ParlorEvent.build("c2", "x"));
		ParlorEvent named = ParlorEvent.build("all", "y");
		named.getJSONObject("_event").put("subscribe", "c3");
		client.sendEvent(named);
		eventually(5000, () -> calls.size() == 5);
		// Compared as sets, so the order of the listener calls is not checked.
		assertEquals(new HashSet<String>(Arrays.asList("ready false", "+c1", "-c1", "+c2", "+c3")), new HashSet<String>(calls));
		// the client keeps the channels that the server confirms
		eventually(5000, () -> client.getStats().getJSONArray("channels").toList().equals(Arrays.asList("c2", "c3")));
	}
}

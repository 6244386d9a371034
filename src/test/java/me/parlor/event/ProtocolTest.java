/*
 * Checks the storage, subscription and ping lines themselves by putting a raw Peer at one end of
 * the connection. In some tests the Peer plays the server and the real client connects to it. In
 * others a real server is started and the Peer acts as the client. Storage that the Peer sends is
 * checked in the shared ChannelStorage, where either end's writes are visible.
 */
package me.parlor.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Channel storage and pings, seen on the wire: a plain socket stands for one end, since both ends
 * share the one ChannelStorage of this JVM.
 */
public class ProtocolTest extends Loopback {

	private static boolean stores(String line, String channel, String key) {
		if(!line.startsWith("#STORE")) return false;
		// Skips the six characters of #STORE and parses the rest as JSON with channel and key
		// fields.
		JSONObject store = new JSONObject(line.substring(6));
		return store.getString("channel").equals(channel) && store.getString("key").equals(key);
	}

	/** The peer stores a value in the channel and then deletes the channel; this end follows. */
	private static void peerStoresAndDeletes(Peer peer, String channel) throws Exception {
		peer.send("#STORE{\"channel\":\"" + channel + "\",\"key\":\"k\",\"data\":{\"v\":1}}");
		eventually(5000, () -> ChannelStorage.getJSONObject(channel, "k") != null);
		peer.send("#DELETE" + channel);
		eventually(5000, () -> ChannelStorage.getJSONObject(channel, "k") == null);
	}

	private ParlorEventClient client;
	private Peer wire;

	/** Connects a client to a plain socket in the server's place, and returns the id sent with #ID. */
	private String clientIdentifiesOnTheWire() throws Exception {
		ServerSocket listener = listen();
		// Changing port before connectClient points the client at this listener instead of at a
		// server.
		port = listener.getLocalPort();
		client = connectClient();
		wire = acceptPeer(listener);
		// Drops the three characters of #ID, so a line #IDabc;N gives abc;N.
		return wire.await("#ID").substring(3);
	}

	@Test
	public void clientStorageCrossesTheWireAndPingsAreAnswered() throws Exception {
		String id = clientIdentifiesOnTheWire();
		assertTrue(id.endsWith(";N"));
		// Echoing the id after #OK confirms the session to the client.
		wire.send("#OK" + id);

		client.store("cs-out", "profile", new JSONObject().put("age", 33));
		String line = wire.await(l -> stores(l, "cs-out", "profile"));
		assertEquals(33, new JSONObject(line.substring(6)).getJSONObject("data").getInt("age"));
		client.deleteChannelStorage("cs-out");
		wire.await("#DELETEcs-out");

		peerStoresAndDeletes(wire, "cs-in");

		// the client answers the server's ping, also behind a blank line
		wire.send("");
		wire.send("#PING42");
		wire.await("#PONG42");
	}

	@Test
	public void eventsQueuedWhileANewSessionIsConfirmedAllGoOut() throws Exception {
		String id = clientIdentifiesOnTheWire();
		int count = 30000;
		Thread sender = new Thread(() -> {
			for(int i = 0; i < count; i++) client.sendEvent(ParlorEvent.build("all", "n").chainPut("n", i));
		});
		sender.start();
		// The confirmation is held back until more than 1000 events are queued, so that they pile
		// up before the session is confirmed.
		eventually(5000, () -> client.getStats().getInt("outbound_queue") > 1000);
		wire.send("#OK" + id);
		sender.join();
		Set<Integer> got = new HashSet<Integer>();
		while(got.size() < count) got.add(new JSONObject(wire.await("{")).getInt("n"));
	}

	@Test
	public void serverStorageReachesSubscribedSessions() throws Exception {
		ParlorEventServer server = startServer();
		// Stored before any peer connects, yet the peer should get it after subscribing and
		// sending #READY.
		server.store("ss-out", "early", new JSONObject().put("v", 1));
		Peer client = identifiedPeer("storage-peer");
		peerStoresAndDeletes(client, "ss-in");

		client.send("#SUBSCRIBEss-out");
		client.send("#READY");
		client.await(l -> stores(l, "ss-out", "early"));
		server.store("ss-out", "late", new JSONObject().put("v", 3));
		client.await(l -> stores(l, "ss-out", "late"));
		server.deleteChannelStorage("ss-out");
		client.await("#DELETEss-out");
		assertNull(ChannelStorage.getJSONObject("ss-out", "late"));
	}

	@Test
	public void serverPingsConfirmsAndAnswers() throws Exception {
		ParlorEventServer server = startServer();
		Peer client = identifiedPeer("ping-peer");
		client.send("#READY");
		client.send("#SUBSCRIBEp1");
		client.await("#SUBSCRIBED!p1");
		client.send("#UNSUBSCRIBEp1");
		client.await("#UNSUBSCRIBED!p1");
		client.send("hello");
		client.await("#UNKNOWN");
		client.send("#PING7");
		client.await("#PONG7");

		// Waits for the server's own ping and answers 300 ms late with the text after #PING, so
		// the measured ping should be at least 300.
		String ping = client.await("#PING");
		Thread.sleep(300);
		client.send("#PONG" + ping.substring(5));
		eventually(5000, () -> server.getStats().getJSONArray("sessions").getJSONObject(0).getLong("ping") >= 300);
	}
}

/*
 * Drives a real server and client over loopback through broken, ended and restarted connections,
 * and through lines too large for one read. Most tests start both ends with the Loopback helpers
 * and then poll the stats with eventually until a state appears. The session stats checked here
 * are the server's entry for the client, which is null until the server lists the client's id. Two
 * tests build a client or a session with no running server and inspect the outbound queue
 * directly.
 */
package me.parlor.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Losing, ending and resuming connections, and lines that take more than one read or write. */
public class ConnectionTest extends Loopback {

	@Test
	public void clientResumesAfterABreakAndReestablishesWithANewServer() throws Exception {
		Collector onServer = new Collector("server");
		ParlorEventServer server = startServer(onServer);
		Collector onClient = new Collector("client");
		ParlorEventClient client = connectClient(onClient);
		client.subscribe("r");
		eventually(5000, () -> session(server, client) != null && session(server, client).getInt("channels") == 1);

		// The event is sent while the session reports not connected, so the client can only get it
		// by reconnecting; the longer 10 s wait leaves room for that.
		client.breakConnection();
		eventually(5000, () -> !session(server, client).getBoolean("connected"));
		server.sendEvent(ParlorEvent.build("r", "meanwhile"));
		eventually(10000, () -> onClient.types().contains("meanwhile"));

		server.stop();
		eventually(5000, () -> !client.isConnected());
		// Sent while no server listens, so it has to wait in the client until the new server on
		// the same port takes it.
		client.sendEvent(ParlorEvent.build("all", "queued"));
		Collector onNewServer = new Collector("new server");
		ParlorEventServer newServer = startServer(onNewServer);
		eventually(10000, () -> onNewServer.types().contains("queued"));
		// The new server never saw a subscribe call, so a count of 1 shows that the client
		// subscribed to r again by itself.
		assertEquals(1, session(newServer, client).getInt("channels"));
		newServer.sendEvent(ParlorEvent.build("r", "again"));
		eventually(5000, () -> onClient.types().contains("again"));
	}

	@Test
	public void endOfStreamIsALostConnectionOnBothSides() throws Exception {
		ParlorEventServer server = startServer();
		Peer peer = identifiedPeer("eof-peer");
		peer.close();
		eventually(3000, () -> !server.getStats().getJSONArray("sessions").getJSONObject(0).getBoolean("connected"));
		// Reads the private buffers map by reflection; it must be empty once the closed peer's
		// session is marked lost.
		Field buffers = ParlorEventServer.class.getDeclaredField("buffers");
		buffers.setAccessible(true);
		assertTrue(((Map<?, ?>)buffers.get(server)).isEmpty());

		ParlorEventClient client = connectClient();
		established(server, client);
		server.stop();
		eventually(3000, () -> !client.isConnected() && !client.getStats().getBoolean("connected"));
	}

	@Test
	public void characterSplitAcrossReadsArrivesWhole() throws Exception {
		// These are 10000 copies of one non-ASCII char, which UTF-8 writes as several bytes each,
		// so a line this long can be cut by a read in the middle of a character.
		char[] chars = new char[10000];
		Arrays.fill(chars, '\ud55c');
		String text = new String(chars);
		Collector onServer = new Collector("server"), onClient = new Collector("client");
		ParlorEventServer server = startServer(onServer);
		ParlorEventClient client = connectClient(onClient);
		client.sendEvent(ParlorEvent.build("u", "text").chainPut("text", text));
		eventually(5000, () -> onServer.events.size() == 1);
		assertTrue(text.equals(onServer.events.get(0).getString("text")));
		server.sendEvent(ParlorEvent.build("u", "text").chainPut("text", text));
		eventually(5000, () -> onClient.events.size() == 1);
		assertTrue(text.equals(onClient.events.get(0).getString("text")));
	}

	@Test
	public void largeLinesGoOutWholeOnceAndInOrder() throws Exception {
		char[] chars = new char[200000];
		Arrays.fill(chars, 'x');
		String payload = new String(chars);
		List<Integer> sent = new ArrayList<Integer>();
		Collector onServer = new Collector("server"), onClient = new Collector("client");
		ParlorEventServer server = startServer(onServer);
		ParlorEventClient client = connectClient(onClient);
		client.subscribe("big");
		eventually(5000, () -> session(server, client) != null && session(server, client).getInt("channels") == 1);
		for(int i = 0; i < 50; i++) {
			sent.add(i);
			server.sendEvent(ParlorEvent.build("big", "big").chainPut("n", i).chainPut("payload", payload));
			client.sendEvent(ParlorEvent.build("big", "big").chainPut("n", i).chainPut("payload", payload));
		}
		// The test waits for at least 50 events and then compares whole lists, so a duplicate,
		// lost or reordered event fails; each line carries a 200000-char payload.
		eventually(20000, () -> onServer.events.size() >= sent.size() && onClient.events.size() >= sent.size());
		for(Collector c : Arrays.asList(onServer, onClient)) {
			List<Integer> got = new ArrayList<Integer>();
			for(ParlorEvent ev : c.events) got.add(ev.getInt("n"));
			assertEquals(sent, got);
		}
	}

	@Test
	public void clientQueuesOnePingWhileTheServerIsSilent() throws Exception {
		// The client is built without connect and with no server on the port; three processEvents
		// calls must leave exactly one queued entry, not one per call.
		ParlorEventClient client = new ParlorEventClient(HOST, port);
		for(int i = 0; i < 3; i++) client.processEvents();
		assertEquals(1, client.getStats().getInt("outbound_queue"));
	}

	@Test
	public void disconnectClosesTheSocket() throws Exception {
		ParlorEventServer server = startServer();
		ParlorEventClient client = connectClient();
		established(server, client);
		client.disconnect();
		eventually(3000, () -> !client.isConnected() && !session(server, client).getBoolean("connected"));
		assertFalse(client.getStats().getBoolean("connected"));
		client.connect();
		established(server, client);
	}

	@Test
	public void failedConnectAttemptsLeaveNoFilesOpen() throws Exception {
		connectClient();
		Thread.sleep(500);
		// Counts this process's open descriptors through Linux /proc. No server was started, so
		// the client keeps failing to connect, and fewer than two new descriptors are allowed over
		// two seconds.
		int before = new File("/proc/self/fd").list().length;
		Thread.sleep(2000);
		assertTrue(new File("/proc/self/fd").list().length < before + 2);
	}

	@Test
	public void dataQueuedByOtherThreadsSurvivesReconnects() throws Exception {
		// The session's server is never started; 20000 data lines plus 20000 events make the 40000
		// items that must all still be queued at the end.
		ParlorEventServerSession session = new ParlorEventServerSession(new ParlorEventServer(HOST, port), "queues");
		session.markHandshakeComplete();
		Thread writer = new Thread(() -> {
			for(int i = 0; i < 20000; i++) {
				session.addOutboundData("#STOREdata");
				session.addOutboundEvent(ParlorEvent.build("q", "event"));
			}
		});
		writer.start();
		// Resets the socket and handshake state again and again while the writer is still
		// queueing.
		while(writer.isAlive()) {
			session.setSocketChannel(null, false);
			session.markHandshakeComplete();
			Thread.sleep(1);
		}
		int sent = 0;
		while(session.outboundPoll() != null) sent++;
		assertEquals(40000, sent);
	}
}

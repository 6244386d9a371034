/*
 * Base class for the network tests: each test gets a fresh loopback port, and every server, client
 * and socket made through these helpers is recorded and shut down after the test. Servers and
 * clients go into their own lists, and listeners and Peers go into a shared list of closeables.
 * Tests mostly poll with eventually instead of blocking. Peer reads newline-framed lines under a
 * socket timeout, so a missing reply fails instead of hanging.
 */
package me.parlor.event;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/**
 * Test helpers: servers and clients on a free loopback port, stopped after each test, and plain
 * socket peers that check the lines crossing the wire.
 */
public abstract class Loopback {
	static final String HOST = "127.0.0.1";
	protected int port;
	private final List<ParlorEventServer> servers = new ArrayList<ParlorEventServer>();
	private final List<ParlorEventClient> clients = new ArrayList<ParlorEventClient>();
	private final List<Closeable> closeables = new ArrayList<Closeable>();

	@Before
	public void pickPort() throws IOException {
		ServerSocket s = listen();
		port = s.getLocalPort();
		s.close();
	}

	@After
	public void shutDown() throws IOException {
		for(ParlorEventClient c : clients) c.disconnect();
		for(ParlorEventServer s : servers) s.stop();
		for(Closeable c : closeables) c.close();
	}

	protected ServerSocket listen() throws IOException {
		// The listener has a backlog of 50, binds only to the loopback address and is recorded so
		// that shutDown closes it.
		ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName(HOST));
		closeables.add(s);
		return s;
	}

	/** Starts a server on the port and returns once it accepts connections. */
	protected ParlorEventServer startServer(ParlorEventReceiver... receivers) throws Exception {
		ParlorEventServer server = new ParlorEventServer(HOST, port);
		servers.add(server);
		for(ParlorEventReceiver r : receivers) server.addReceiver(r);
		server.start();
		// The first plain connection that succeeds shows that the server accepts, and it is closed
		// at once.
		connectPeer().close();
		return server;
	}

	protected ParlorEventClient connectClient(ParlorEventReceiver... receivers) {
		ParlorEventClient client = new ParlorEventClient(HOST, port);
		clients.add(client);
		for(ParlorEventReceiver r : receivers) client.addReceiver(r);
		client.connect();
		return client;
	}

	/** Waits until the server holds an established session for the client. */
	protected static void established(ParlorEventServer server, ParlorEventClient client) throws Exception {
		eventually(10000, () -> client.isConnected() && session(server, client) != null
				&& session(server, client).getBoolean("connected"));
	}

	/** The server's getStats() entry for the client's session, or null. */
	protected static JSONObject session(ParlorEventServer server, ParlorEventClient client) {
		// A server that does not yet list this id gives null, so callers check for null before
		// reading fields.
		String id = client.getStats().getString("id");
		JSONArray sessions = server.getStats().getJSONArray("sessions");
		for(int i = 0; i < sessions.length(); i++) {
			if(id.equals(sessions.getJSONObject(i).getString("id"))) return sessions.getJSONObject(i);
		}
		return null;
	}

	protected static void eventually(long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The condition is tested before the deadline, so it runs at least once even for 0 ms,
		// with 20 ms sleeps between tries. With 5000 ms and a condition that becomes true at 4990
		// ms, the call returns.
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) fail("not within " + ms + " ms");
			Thread.sleep(20);
		}
	}

	protected Peer connectPeer() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		// Retries refused connections every 20 ms for up to 5 s, which covers a server that is
		// still binding; other IOExceptions are thrown at once.
		while(true) {
			try {
				return new Peer(new Socket(HOST, port));
			} catch(ConnectException e) {
				if(System.currentTimeMillis() > end) throw e;
				Thread.sleep(20);
			}
		}
	}

	/** A plain socket that has identified to the server as a new client. */
	protected Peer identifiedPeer(String id) throws Exception {
		Peer peer = connectPeer();
		// The id is sent with a trailing ;N, and the server must echo it back after #OK.
		peer.send("#ID" + id + ";N");
		peer.await("#OK" + id + ";N");
		return peer;
	}

	protected Peer acceptPeer(ServerSocket listener) throws IOException {
		// Accept waits at most 8 s, so a client that never connects fails the test instead of
		// hanging it.
		listener.setSoTimeout(8000);
		return new Peer(listener.accept());
	}

	/** Keeps the events a receiver gets, for the channels given (none: every channel). */
	static class Collector implements ParlorEventReceiver {
		final List<ParlorEvent> events = new CopyOnWriteArrayList<ParlorEvent>();
		private final String name;
		private final String[] channels;

		Collector(String name, String... channels) {
			this.name = name;
			// An empty channel list is stored as null, which getChannels then returns.
			this.channels = channels.length == 0 ? null : channels;
		}

		public void onMessage(ParlorEvent ev) { events.add(ev); }
		public String[] getChannels() { return channels; }
		public String getName() { return name; }

		List<String> types() {
			List<String> types = new ArrayList<String>();
			for(ParlorEvent ev : events) types.add(ev.getType());
			return types;
		}
	}

	/** A plain socket at one end of the line protocol. */
	class Peer implements Closeable {
		final Socket socket;
		private final BufferedReader in;
		private final Writer out;

		Peer(Socket socket) throws IOException {
			this.socket = socket;
			// Added to the enclosing test's closeables, so a Peer must be made by a Loopback
			// instance and is closed in shutDown.
			closeables.add(this);
			// Reads time out after 8 s, so await fails instead of blocking for ever.
			socket.setSoTimeout(8000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		void send(String line) throws IOException {
			// Each send is one line, ended by a newline and flushed at once, because the other end
			// reads line by line.
			out.write(line + "\n");
			out.flush();
		}

		/** Reads lines until one matches, and returns it. */
		String await(Predicate<String> match) throws IOException {
			// Lines that do not match are read and dropped, so earlier replies are skipped; end of
			// stream gives EOFException.
			for(String line = in.readLine(); line != null; line = in.readLine()) {
				if(match.test(line)) return line;
			}
			throw new EOFException();
		}

		String await(String prefix) throws IOException {
			return await(line -> line.startsWith(prefix));
		}

		public void close() throws IOException { socket.close(); }
	}
}

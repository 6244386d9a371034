/*
 * Exercises the event classes and the static ChannelStorage and ParlorEventChannel registries
 * directly, with no sockets. ChannelStorage is initialised once for the class. It is shared static
 * state, so the storage test ends by clearing every channel with deleteByIdle(0). The channel test
 * sets a private timestamp by reflection so that a channel looks idle without waiting.
 */
package me.parlor.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Events, notifications, containers, channel storage lines and channel expiry, without a network. */
public class EventModelTest {

	@BeforeClass
	public static void initStorage() {
		ChannelStorage.init();
	}

	@Test
	public void eventKeepsRoutingUnderEventKeyAndReadsTheFlatNetworkForm() throws Exception {
		ParlorEvent ev = ParlorEvent.build("c1", "ping").chainPut("n", 5).chainPut("big", 7L).chainPut("ok", true);
		// Round trip through the string form: the routing survives under _event, and this nested
		// form is not flagged bad.
		ParlorEvent received = new ParlorEvent(ev.toString());
		assertEquals("c1", received.getChannel());
		assertEquals("ping", received.getType());
		assertFalse(received.getJSONObject("_event").has("bad"));
		assertEquals(7L, received.getLong("big"));

		// In this network form the routing sits in top-level keys; reading it moves event_channel
		// and event_host out of the object and flags _event as bad.
		ParlorEvent flat = new ParlorEvent("{\"event\":\"chat\",\"event_channel\":\"c2\",\"event_host\":\"h1\",\"x\":1}");
		assertEquals("chat", flat.getType());
		assertEquals("c2", flat.getChannel());
		assertEquals("h1", flat.getHost());
		assertTrue(flat.getJSONObject("_event").getBoolean("bad"));
		assertFalse(flat.has("event_channel") || flat.has("event_host"));
		ParlorEvent bare = new ParlorEvent("{}");
		// With nothing given, the channel defaults to all and the type and host to unknown.
		assertEquals(Arrays.asList("all", "unknown", "unknown"), Arrays.asList(bare.getChannel(), bare.getType(), bare.getHost()));

		ev.setTimestamp(1234L);
		ev.put("_private", 1);
		ev.makeLiveCompat();
		assertEquals("ping", ev.getString("event"));
		assertEquals(1234L, ev.getLong("timestamp"));
		flat.makeLiveCompat();
		assertEquals("chat", flat.getString("event"));
		JSONObject clean = ev.getCleanJSONObject();
		// Besides the underscore keys, ev holds n, big and ok plus the event and timestamp keys
		// added by makeLiveCompat; the clean copy drops the underscore keys, which leaves five.
		assertEquals(5, clean.length());
		assertFalse(clean.has("_event") || clean.has("_private"));
	}

	@Test
	public void notificationsAndContainers() throws Exception {
		Notification made = new Notification("Hi", "there");
		assertEquals("notification", made.getType());
		assertEquals("all", made.getChannel());
		assertTrue(made.has("icon_url"));
		assertFalse(made.isSticky());
		// Read from JSON, a notification keeps its channel c but its type becomes notification;
		// without an icon_url key it still reports the same icon URL as a made one.
		Notification received = new Notification(new JSONObject("{\"subject\":\"s\",\"_event\":{\"type\":\"x\",\"channel\":\"c\"}}"));
		assertEquals("notification", received.getType());
		assertEquals("c", received.getChannel());
		assertFalse(received.has("icon_url"));
		assertEquals(made.getIconUrl(), received.getIconUrl());

		ParlorEventContainer box = new ParlorEventContainer();
		assertEquals("container", box.getType());
		assertFalse(box.has("contents"));
		box.addEvent(made);
		box.addEvents(new ParlorEvent[] { received });
		box.addEvents(Arrays.asList(ParlorEvent.build("c", "a"), ParlorEvent.build("c", "b")));
		assertEquals(4, box.eventCount());
		ParlorEvent sent = new ParlorEvent(box.toString());
		// The fourth entry is b, so order is kept across addEvent and both addEvents forms.
		assertEquals("b", new ParlorEvent(sent.getJSONArray("contents").getJSONObject(3)).getType());
	}

	@Test
	public void storageTransmissionLinesAndIdleDeletion() throws Exception {
		ChannelStorage cs = ChannelStorage.getChannelStorage("model");
		assertNull(cs.getTransmissionLine("absent"));
		cs.put("k", new JSONObject().put("v", 1));
		// A stored key yields a transmission line; after the channel is deleted, receiving that
		// line brings the value back.
		String line = cs.getTransmissionLine("k");
		assertEquals(Arrays.asList(line), cs.getTransmissions());
		ChannelStorage.deleteChannel("model");
		assertNull(ChannelStorage.getJSONObject("model", "k"));
		assertTrue(ChannelStorage.receiveTransmissionLine(line));
		assertEquals(1, ChannelStorage.getJSONObject("model", "k").getInt("v"));
		assertTrue(ChannelStorage.getAllTransmissions().contains(line));
		// Bad JSON after #STORE and an unknown command are both refused, while #DELETE is
		// accepted.
		assertFalse(ChannelStorage.receiveTransmissionLine("#STORE{not json"));
		assertFalse(ChannelStorage.receiveTransmissionLine("#OTHERmodel"));
		assertTrue(ChannelStorage.receiveTransmissionLine("#DELETEmodel"));
		assertNull(ChannelStorage.getJSONObject("model", "k"));

		ChannelStorage.put("model", "k", new JSONObject());
		// An idle limit of 3600 keeps the channel just written, while 0 removes every channel.
		ChannelStorage.deleteByIdle(3600);
		assertEquals(1, ChannelStorage.getTransmissionsFor("model").size());
		ChannelStorage.deleteByIdle(0);
		assertEquals(0, ChannelStorage.getStats().getInt("total_channels"));

		// collecting every transmission while another thread adds and drops channels
		for(int i = 0; i < 200; i++) ChannelStorage.put("kept" + i, "k", new JSONObject());
		Thread changer = new Thread(() -> {
			for(int i = 0; i < 20000; i++) {
				ChannelStorage.put("changing" + i, "k", new JSONObject());
				ChannelStorage.deleteChannel("changing" + i);
			}
		});
		changer.start();
		while(changer.isAlive()) assertTrue(ChannelStorage.getAllTransmissions().size() >= 200);
		ChannelStorage.deleteByIdle(0);
	}

	@Test
	public void channelsExpireAfterFifteenIdleMinutes() throws Exception {
		Field lastAccessed = ParlorEventChannel.class.getDeclaredField("lastAccessed");
		lastAccessed.setAccessible(true);
		assertFalse(ParlorEventChannel.exists("never-used"));
		// 900001 ms is one millisecond past fifteen minutes (900000 ms). exists does not create a
		// channel, but get returns one that the timestamp can be set on.
		lastAccessed.setLong(ParlorEventChannel.get("stale"), System.currentTimeMillis() - 900001);
		ParlorEventChannel.get("fresh").touch();
		assertFalse(ParlorEventChannel.exists("stale"));
		assertTrue(ParlorEventChannel.exists("fresh"));
		lastAccessed.setLong(ParlorEventChannel.get("flushed"), System.currentTimeMillis() - 900001);
		ParlorEventChannel.flush();
		// After flush, get yields a channel that has been idle for less than fifteen minutes.
		assertTrue(ParlorEventChannel.get("flushed").getIdleTime() < 900000);
	}
}

/*
 * Keeps named channels, each holding a table of JSON objects by key, in one static registry, and
 * drops channels that go unused for an hour. init() must run before any static method, because it
 * creates the registry and starts the cleaner thread that calls deleteByIdle once a second.
 * Channels are made on first use through getChannelStorage. Reads, puts and deletes refresh a
 * channel's use time. Contents travel as text lines: getTransmissionLine and getTransmissions
 * write "#STORE" lines, and receiveTransmissionLine applies "#STORE" and "#DELETE" lines to the
 * registry.
 */
package me.parlor.event;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelStorage {
	/**
	 * Channel name to its storage; null until init() runs, so static calls made before then fail.
	 */
	private static Hashtable<String,ChannelStorage> all_storage;	
	private Hashtable<String,JSONObject> bank;
	private String channel_name;
	/**
	 * Milliseconds stamp set by getJSONObject, put and delete; building transmission lines leaves
	 * it alone, so sending a channel's data does not keep it alive.
	 */
	private long lastUsed;
	
	private static volatile boolean keep_running;
	private static Thread channel_storage_cleaner = null;
	
	public static void init() {
		// The cleaner thread doubles as a done flag, so a second init() call keeps the existing
		// registry and thread.
		if (channel_storage_cleaner == null) {
			keep_running = true;
			all_storage = new Hashtable<String,ChannelStorage>();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					ChannelStorage.keep_running=false;
				}
			});

			// Checks once a second and drops channels untouched for 3600 seconds; the loop ends
			// only after the shutdown hook clears keep_running. A daemon, it lets the JVM exit.
			channel_storage_cleaner = new Thread() {
				public void run() {
					while(keep_running==true) {
						try {
							Thread.sleep(1000);
							ChannelStorage.deleteByIdle(3600);
						}
						catch(Exception e) {
							e.printStackTrace(System.err);
						}
					}
					try {
						channel_storage_cleaner.join();
					}
					catch(Exception e) {}
				}
			};
			channel_storage_cleaner.setDaemon(true);
			channel_storage_cleaner.start();
		}
	}

	/**
	 * Drops every channel at once by swapping in an empty map; the cleaner thread keeps running
	 * against the new map.
	 */
	public static void reset() {
		all_storage = new Hashtable<String,ChannelStorage>();
	}

	private ChannelStorage(String channel_name) {
		this.channel_name = channel_name;
		this.bank = new Hashtable<String,JSONObject>();
		this.lastUsed = System.currentTimeMillis();
	}

	/**
	 * Loops over a copy of the names, so map changes during the loop don't break the iteration;
	 * any failure, such as a channel removed after the copy, ends the loop and returns what was
	 * built so far.
	 */
	private static JSONObject getChannelStats() {
		JSONObject ro = new JSONObject();
		try {
			Set<String> keySet = all_storage.keySet();
			Iterator<String> keySetIterator = new Vector<String>(keySet).iterator();
			while(keySetIterator.hasNext()) {
				String key = keySetIterator.next();
				ChannelStorage cs = all_storage.get(key);
				JSONObject chan_obj = new JSONObject();
				chan_obj.put("keyset",cs.getChannelKeysAsJSONArray());
				chan_obj.put("idle",cs.getIdle());
				ro.put(key,chan_obj);
			}
		}
		catch(Exception e) {}
		return ro;
	}

	public static JSONObject getStats() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("total_channels",all_storage.size());
			jo.put("channels",getChannelStats());
		}
		catch(Exception e) {}
		return jo;
	}

	public JSONObject getJSONObject(String name) {
		this.lastUsed=System.currentTimeMillis();
		return this.bank.get(name);
	}

	/**
	 * Whole seconds since last use, truncated: a channel used 5500 ms ago reports 5.
	 */
	public long getIdle() { 
		return (System.currentTimeMillis() - this.lastUsed)/1000;
	}

	public void put(String data_name, JSONObject data) {
		this.lastUsed=System.currentTimeMillis();
		this.bank.put(data_name,data);
	}

	public void delete(String data_name) {
		this.lastUsed=System.currentTimeMillis();
		if(this.bank.containsKey(data_name)) {
			this.bank.remove(data_name);
		}
	}

	/**
	 * Wraps the stored object with its channel and key, e.g.
	 * "#STORE{"data":{...},"channel":"c1","key":"profile"}", and returns null for an absent key.
	 */
	public String getTransmissionLine(String data_name) {
		JSONObject data = this.bank.get(data_name);
		if(data!=null) {
			JSONObject store_object = new JSONObject();
			try {
				store_object.put("data", data);
				store_object.put("channel", this.channel_name);
				store_object.put("key",data_name);
			}
			catch(Exception e) {
				e.printStackTrace(System.err);
			}
			return "#STORE" + store_object.toString();
		}
		return null;
	}

	/**
	 * Returns true only when a recognised line is applied; unknown prefixes and unparsable JSON
	 * give false.
	 */
	public static boolean receiveTransmissionLine(String line) {
		if(line.startsWith("#STORE")) {
			try {
				// "#STORE" is 6 characters, so the remaining text is the JSON object; a "#DELETE"
				// line is followed directly by the channel name, e.g. "#DELETEc1" deletes "c1".
				String dat = line.substring(6);
				JSONObject store_object = new JSONObject(dat);
				String data_name = store_object.getString("key");
				String channel_name = store_object.getString("channel");
				JSONObject data = store_object.getJSONObject("data");
				ChannelStorage.put(channel_name,data_name,data);
				return true;
			}
			catch(Exception e) {
				return false;
			}
		}
		else if(line.startsWith("#DELETE")) {
			try {
				String dat = line.substring(7);
				ChannelStorage.deleteChannel(dat);
				return true;
			}
			catch(Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * One "#STORE" line per key in this channel, in the table's iteration order.
	 */
	public Collection<String> getTransmissions() {
		Vector<String> rv = new Vector<String>();
		Set<String> keySet = this.bank.keySet();
		Iterator<String> keySetIterator = keySet.iterator();
		while(keySetIterator.hasNext()) {
			String key = keySetIterator.next();
			rv.add(this.getTransmissionLine(key));
		}
		return rv;
	}

	private JSONArray getChannelKeysAsJSONArray() {
		JSONArray ra = new JSONArray();
		Set<String> keySet = this.bank.keySet();
		Iterator<String> keySetIterator = keySet.iterator();
		while(keySetIterator.hasNext()) {
			String key = keySetIterator.next();
			ra.put(key);
		}
		return ra;
	}

	/**
	 * Synchronized so that two callers asking for a new name share one instance instead of each
	 * putting its own.
	 */
	public synchronized static ChannelStorage getChannelStorage(String channel_name) {
		ChannelStorage cs = all_storage.get(channel_name);
		if(cs==null) {
			cs = new ChannelStorage(channel_name);
			all_storage.put(channel_name,cs);
		}
		return cs;
	} 

	public static void put(String channel_name, String data_name, JSONObject data) {
		getChannelStorage(channel_name).put(data_name,data);
	}

	public static void deleteChannel(String channel_name) {
		if(all_storage.containsKey(channel_name)) {
			all_storage.remove(channel_name);
		}
	}

	/**
	 * Asking about a missing channel creates it empty and marks it used, so the lookup itself
	 * keeps the channel alive for another hour.
	 */
	public static JSONObject getJSONObject(String channel_name, String data_name) {
		ChannelStorage cs = getChannelStorage(channel_name);
		return cs.getJSONObject(data_name);
	}

	public static Collection<String> getTransmissionsFor(String channel_name) {
		ChannelStorage cs = getChannelStorage(channel_name);
		return cs.getTransmissions();
	}

	public static Collection<String> getAllTransmissions() {
		Vector<String> rv = new Vector<String>();
		Set<String> chans = all_storage.keySet();
		Iterator<String> chan_iterator = new Vector<String>(chans).iterator();
		while(chan_iterator.hasNext()) {
			ChannelStorage cs = getChannelStorage(chan_iterator.next());
			rv.addAll(cs.getTransmissions());
		}
		return rv;
	}

	/**
	 * Collects idle names first and deletes them afterward, so the registry is not changed while
	 * its names are walked; a limit of 3600 deletes channels idle 3600 seconds or more.
	 */
	public static void deleteByIdle(long idle) {
		Vector<String> idle_list = new Vector<String>();
		Set<String> c = all_storage.keySet();
		Vector<String> chans = new Vector<String>();
		chans.addAll(c);
		Iterator<String> chan_iterator = chans.iterator();
		while(chan_iterator.hasNext()) {
			String chan_name = chan_iterator.next();
			ChannelStorage cs = getChannelStorage(chan_name);
			if(cs.getIdle()>=idle) {
				idle_list.add(chan_name);
			}
		}
		Enumeration<String> chan_enum = idle_list.elements();
		while(chan_enum.hasMoreElements()) {
			String chan_name = chan_enum.nextElement();
			deleteChannel(chan_name);
		}
	}
}

/*
 * Tracks which channel names are active in one lazily created static table, each record holding
 * its creation time and last touch time. A channel counts as expired after more than 900000 ms (15
 * minutes) idle. exists() and flush() remove expired entries, while get() creates missing ones.
 * The static touch() stamps activity on a separate thread, so the caller never waits on the table
 * lock.
 */
package me.parlor.event;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ParlorEventChannel {

	private static Hashtable<String,ParlorEventChannel> all_channels = null;
	private String channel_name = null;
	private long createdAt = 0;
	/**
	 * Zero means never touched, and idle time is then measured from creation; volatile since
	 * touches come from other threads.
	 */
	private volatile long lastAccessed = 0;
	
	private static synchronized void initCheck() {
		if(all_channels==null) {
			all_channels = new Hashtable<String,ParlorEventChannel>();
		}
	}
	
	/**
	 * Removes channels idle over 15 minutes. Keys are copied first so that removal does not
	 * disturb the iteration; synchronized like exists(), which also removes.
	 */
	public static synchronized void flush() {
		initCheck();
		Set<String> ac = all_channels.keySet();
		Vector<String> keys = new Vector<String>();
		keys.addAll(ac);
		Iterator<String> i = keys.iterator();
		while(i.hasNext()) {
			String key = i.next();
			if(key!=null) {
				ParlorEventChannel channel = ParlorEventChannel.all_channels.get(key);
				if(channel.getIdleTime()>900000) {
					all_channels.remove(key);
				}
			}
		}
	}
	
	public static int channelCount() {
		initCheck();
		return all_channels.size();
	}
	
	/**
	 * Expiry is checked here too, so an expired channel is gone as soon as someone asks about it;
	 * e.g. created 16 minutes ago and never touched is 960000 ms idle, so it is removed and false
	 * is returned.
	 */
	public static synchronized boolean exists(String channel_name) {
		initCheck();
		if(ParlorEventChannel.all_channels.containsKey(channel_name)) {
			ParlorEventChannel channel = ParlorEventChannel.all_channels.get(channel_name);
			if(channel.getIdleTime()>900000) {
				ParlorEventChannel.all_channels.remove(channel_name);
				return false;
			}
			else {
				return true;
			}
		}
		else {
			return false;
		}
	}
	
	public static synchronized ParlorEventChannel get(String channel_name) {
		ParlorEventChannel.initCheck();
		ParlorEventChannel channel = ParlorEventChannel.all_channels.get(channel_name);
		if(channel==null) {
			channel = new ParlorEventChannel(channel_name);
			ParlorEventChannel.all_channels.put(channel_name,channel);
		}	
		return channel;
	}
	
	/**
	 * Returns before the stamp is made, so an exists() call right after may not yet see it; a name
	 * not yet known is created by the new thread.
	 */
	public static void touch(final String channel_name) {
		Thread x = new Thread() {
			public void run() {
				ParlorEventChannel.get(channel_name).touch();
			}
		};
		x.start();
	}
	
	private ParlorEventChannel(String channel_name) {
		this.channel_name = channel_name;
		this.createdAt = System.currentTimeMillis();
		this.lastAccessed = 0;
	}
	
	public String toString() {
		return this.channel_name;
	}
	
	/**
	 * Example: touched 2 minutes ago gives 120000 ms whatever the creation time.
	 */
	public long getIdleTime() {
		if(this.lastAccessed>0) {
			return System.currentTimeMillis() - this.lastAccessed;
		}
		else {
			return System.currentTimeMillis() - this.createdAt;			
		}
	}
	
	public void touch() {
		this.lastAccessed = System.currentTimeMillis();
	}
	
}

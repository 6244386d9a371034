/*
 * Models an event as a JSON object whose payload keys sit at the top level and whose metadata sits
 * in a reserved "_event" object with type, channel, host and timestamp. Every constructor runs
 * init, which ensures "_event" exists with all four fields. Incoming JSON in the older flat layout
 * is converted into "_event" and flagged "bad". makeLiveCompat copies type and time back out to
 * top-level keys. getCleanJSONObject strips every key starting with "_" to give the bare payload.
 */
package me.parlor.event;

import java.net.InetAddress;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class ParlorEvent extends JSONObject {

	public ParlorEvent() {
		super();
		try { init(true); } catch(JSONException e) { e.printStackTrace(); }
	}
	
	public static ParlorEvent build(String channel, String type) {
		ParlorEvent pev = new ParlorEvent();
		pev.setType(type);
		pev.setChannel(channel);
		return pev;
	}
	
	/**
	 * Returns this so calls chain after build(...); the long, int and boolean overloads pick the
	 * matching JSONObject put.
	 */
	public ParlorEvent chainPut(String key, Object value) {
		this.put(key,value);
		return this;
	}
	
	public ParlorEvent chainPut(String key, long value) {
		this.put(key,value);
		return this;
	}
	
	public ParlorEvent chainPut(String key, int value) {
		this.put(key,value);
		return this;
	}
	
	public ParlorEvent chainPut(String key, boolean value) {
		this.put(key,value);
		return this;
	}
	
	/**
	 * Re-parses the text of jo, so the event is a separate object from jo.
	 */
	public ParlorEvent(JSONObject jo) throws JSONException {
		super(jo.toString());
		try { init(false); } catch(JSONException e) { e.printStackTrace(); }
	}
	
	public ParlorEvent(String jo) throws JSONException {
		super(jo);
		try { init(false); } catch(JSONException e) { e.printStackTrace(); }
	}
	
	/**
	 * new_event is true only for the no-argument constructor; parsed input passes false.
	 */
	private void init(boolean new_event) throws JSONException {
		// !new_event means this is coming from network, so unravel our extras!
		if(!this.has("_event")) {
			JSONObject event = new JSONObject();
			// Example of the flat layout: {"event":"ping","event_channel":"c1","x":1} becomes
			// {"event":"ping","x":1,"_event":{"bad":true,"type":"ping","channel":"c1","host":"unknown","timestamp":now}};
			// "event" stays at the top while the two event_ keys are moved.
			if(!new_event) {
				event.put("bad",true);
				if(this.has("event")) { event.put("type",this.optString("event")); }
				if(this.has("event_channel")) { 
					event.put("channel",this.optString("event_channel"));
					this.remove("event_channel");
				}
				if(this.has("event_host")) {
					event.put("host",this.optString("event_host"));
					this.remove("event_host");
				}
				// but also make sure some defaults exist
				if(!event.has("type")) { event.put("type","unknown"); }
				if(!event.has("channel")) { event.put("channel","all"); }
				if(!event.has("host")) { event.put("host","unknown"); }
				if(!event.has("timestamp")) { event.put("timestamp",System.currentTimeMillis()); }
			}
			else {
				// make sure defaults exist
				if(!event.has("type")) { event.put("type","unknown"); }
				if(!event.has("channel")) { event.put("channel","all"); }
				if(!event.has("host")) { event.put("host",getLocalHostname()); }
				if(!event.has("timestamp")) { event.put("timestamp",System.currentTimeMillis()); }
			}
			this.put("_event",event);
		}
		else {
			JSONObject event = this.getJSONObject("_event");
			if(!event.has("type")) { event.put("type","unknown"); }
			if(!event.has("channel")) { event.put("channel","all"); }
			if(!event.has("host")) { event.put("host","unknown"); }
			if(!event.has("timestamp")) { event.put("timestamp",System.currentTimeMillis()); }
			this.put("_event",event);
		}
	}
	
	/**
	 * Reads one metadata field and falls back to default_value when "_event" or the field is
	 * missing or not an object.
	 */
	protected String getEventString(String field, String default_value) {
		try {
			if(!this.has("_event")) { return default_value; } 
			JSONObject event = this.getJSONObject("_event");
	        return event.optString(field,default_value);
		}
		catch(JSONException je) {
	        return default_value;
		}
    }
	
	protected boolean hasEventField(String field) {
		try {
			if(!this.has("_event")) { return false; } 
			JSONObject event = this.getJSONObject("_event");
	        return event.has(field);
		}
		catch(JSONException je) {
	        return false;
		}
	}
	
	/**
	 * Compares with the local hostname; if the lookup fails that is null and the result is false.
	 */
	public boolean wasCreatedHere() {
		if(this.getHost().equals(getLocalHostname())) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public String getHost() {
		return getEventString("host","unknown");
	}
	public String getType() {
		return getEventString("type","unknown");
	}
	public String getChannel() {
		return getEventString("channel","all");
	}
	/**
	 * Adds top-level "event" and "timestamp" only when absent, taking the time from "_event" or
	 * else the current time.
	 */
	public void makeLiveCompat() {
		try {
			if(!this.has("event")) {
				this.put("event",getType());
			}
			if(!this.has("timestamp")) {
				Timestamp ts = getTimestamp();
				if(ts!=null) {
					this.put("timestamp",ts.getTime());
				}
				else {
					this.put("timestamp",System.currentTimeMillis());
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}
	public Timestamp getTimestamp() {
		try {
			if(!this.has("_event")) { return null; } 
			JSONObject event = this.getJSONObject("_event");
			if(!event.has("timestamp")) return null;
	        Long ts = event.optLong("timestamp",0);
	        if(ts==null) return null;
	        return new Timestamp(ts.longValue()); 
		}
		catch(Exception e) {
			e.printStackTrace(System.err);
			return null;
		}
	}
	
	private static String getLocalHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * When "_event" is missing this returns a new detached object, which is why each setter puts
	 * the object back under "_event" after changing it.
	 */
	private synchronized JSONObject getOrCreateEvent() {
		try {
		JSONObject event = null;
		if(this.has("_event")) {
			event = this.getJSONObject("_event");			
		}
		else {
			event = new JSONObject();
		}
		return event;
		}
		catch(Exception e) {
			e.printStackTrace(System.err);
			return null;
		}
	}
	
	public void setHost(String value) {
		try {
			JSONObject event = this.getOrCreateEvent();
			event.put("host",value);
			this.put("_event",event);
		}
		catch(Exception e) { e.printStackTrace(System.err); }
	}

	public void resetTimestamp() {
		setTimestamp(System.currentTimeMillis());
	}
	
	public void setTimestamp(Timestamp value) {
		if(value!=null) {
			setTimestamp(value.getTime());
		}
	}
	
	public void setTimestamp(long value) {
		try {
			JSONObject event = this.getOrCreateEvent();
			event.put("timestamp",value);
			this.put("_event",event);
		}
		catch(Exception e) { e.printStackTrace(System.err); }
	}
	
	public void setType(String value) {
		try {
			JSONObject event = this.getOrCreateEvent();
			event.put("type",value);
			this.put("_event",event);
		}
		catch(Exception e) { e.printStackTrace(System.err); }
	}
	
	public void setChannel(String value) {
		try {
			JSONObject event = this.getOrCreateEvent();
			event.put("channel",value);
			this.put("_event",event);
		}
		catch(Exception e) { e.printStackTrace(System.err); }
	}
	
	/**
	 * Keeps only keys that don't start with "_", so "_event" and any other underscore key are left
	 * out.
	 */
	public JSONObject getCleanJSONObject() {
		JSONObject jo = new JSONObject();
		try {
			JSONArray names = this.names();
			for(int i=0; i<names.length(); i++) {				
				String name = names.getString(i);
				if(!name.startsWith("_")) {
					Object value = this.get(name);
					jo.put(name,value);
				}
			}
		}
		catch(Exception e) { e.printStackTrace(System.err); }
		return jo;
	}
	
}

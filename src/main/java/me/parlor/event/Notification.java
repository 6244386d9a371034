/*
 * Gives the generic event a notification shape: type "notification" and top-level subject, body,
 * icon_url, sticky and action_url fields with typed accessors. Setters swallow JSON errors and
 * leave the field unchanged.
 */
package me.parlor.event;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends ParlorEvent {

	public Notification() {
		super();
		setDefaults();
	}
	
	public Notification(String subject, String body) {
		this();
		setSubject(subject);
		setBody(body);
	}
	
	public void setDefaults() {
		setType("notification");
		setChannel("all");
		setIconUrl("http://icons.example/img/logo1.png");
		setSticky(false);
	}
	
	/**
	 * Builds from received JSON without applying setDefaults, so only the type is forced; channel,
	 * icon and sticky keep whatever the JSON held.
	 */
	public Notification(JSONObject jo) throws JSONException {
		super(jo.toString());
		setType("notification");		
	}
	
	public void setSubject(String val) {
		try { this.put("subject",val); } catch(Exception e) { }
	}

	public String getSubject() {
		return this.optString("subject",null);
	}
	
	public void setBody(String val) {
		try { this.put("body",val); } catch(Exception e) { }
	}
	
	public String getBody() {
		return this.optString("body",null);
	}
	
	public void setIconUrl(String url) {
		try { this.put("icon_url",url); } catch(Exception e) { }
	}

	public String getIconUrl() {
		// Falls back to the same icon URL that setDefaults writes, so a missing key reads as the
		// default.
		return this.optString("icon_url","http://icons.example/img/logo1.png");
	}
	
	public void setSticky(boolean val) {
		try { this.put("sticky",val); } catch(Exception e) { }
	}
	
	public boolean isSticky() {
		return this.optBoolean("sticky",false);
	}
	
	public void setActionUrl(String url) {
		try { this.put("action_url",url); } catch(Exception e) { }
	}

	public String getActionUrl() {
		return this.optString("action_url",null);
	}
	
}

/*
 * A ParlorEvent of type "container" that gathers other events into a JSON array under "contents".
 * The array is created on the first add, and eventCount returns its length, or 0 before any add.
 */
package me.parlor.event;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;

public class ParlorEventContainer extends ParlorEvent
{
	public ParlorEventContainer()
	{
		super();
		setType("container");		
	}
	
	public void addEvent(ParlorEvent pe)
	{
		// Later adds append to the array already stored under "contents".
		if(this.has("contents"))
		{		
			JSONArray ja = this.getJSONArray("contents");
			ja.put(pe);
		}
		else
		{
			JSONArray ja = new JSONArray();
			ja.put(pe);
			this.put("contents", ja);
		}		
	}
	
	public void addEvents(ParlorEvent[] pt)
	{
		for(int i =0; i < pt.length; i++)
		{
			this.addEvent(pt[i]);
		}
	}
	
	public void addEvents(Collection<? extends ParlorEvent> pt)
	{	
		Iterator<? extends ParlorEvent> it = pt.iterator();
		while(it.hasNext())
		{
			this.addEvent(it.next());
		}
	}
	
	public int eventCount()
	{
		if(this.has("contents"))
		{
			return this.getJSONArray("contents").length();
		}
		else
		{
			return 0;
		}
	}		
}

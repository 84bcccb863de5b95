package com.android.calendar.planet;

/**
 * One to-do list as read from the provider, with the entry counts the to-do screen shows.
 */
public class PlanetToDoList
{
	private final String title;
	/** local _id **/
	private final long id;
	/** remote (PLANET) list id **/
	private final long planetId;
	private int entries;
	private int ticked;

	public PlanetToDoList(String title, long id, long planetId)
	{
		this.title = title;
		this.id = id;
		this.planetId = planetId;
	}

	/** The local _id, which items refer to in todolist_id. */
	public long getID() { return id; }

	public String getTitle() { return title; }

	public void setEntries(int count, int ticked)
	{
		this.entries = count;
		this.ticked = ticked;
	}

	public int getEntries() { return entries; }

	public int getTicked() { return ticked; }
}

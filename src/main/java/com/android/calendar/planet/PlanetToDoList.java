package com.android.calendar.planet;

/**
 * One to-do list as read from the provider, with the entry counts the to-do screen shows.
 */
public class PlanetToDoList
{
	private final String title;
	/** local _id **/
	private final long id;
	/**
	 * Both counts are 0 until setEntries is called.
	 */
	private int entries;
	private int ticked;

	/** planetId, the remote (PLANET) list id, is not needed here. */
	public PlanetToDoList(String title, long id, long planetId)
	{
		// planetId is not stored, so it cannot be read back.
		this.title = title;
		this.id = id;
	}

	/** The local _id, which items refer to in todolist_id. */
	public long getID() { return id; }

	public String getTitle() { return title; }

	/**
	 * Nothing checks that ticked is at most count.
	 */
	public void setEntries(int count, int ticked)
	{
		this.entries = count;
		this.ticked = ticked;
	}

	public int getEntries() { return entries; }

	public int getTicked() { return ticked; }
}

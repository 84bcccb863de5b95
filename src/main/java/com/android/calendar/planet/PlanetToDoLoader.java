package com.android.calendar.planet;

import java.util.ArrayList;

/**
 * Holds the interface through which the month and day views take in loaded to-dos.
 */
public class PlanetToDoLoader
{
	/**
	 * Never instantiated; only holds the interface.
	 */
	private PlanetToDoLoader() {
	}

	public interface callback
	{
		/** id tells the receiver what the load was for; list holds the to-dos. */
		void doCallback(int id, ArrayList<PlanetToDo> list);
	}
}

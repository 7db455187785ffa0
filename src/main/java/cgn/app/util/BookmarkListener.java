package cgn.app.util;

import cgn.app.model.Flight;

import java.util.List;

/**
 * For internal communication of bookmarked flights
 */
public interface BookmarkListener {

	/**
	 * fires the event that bookmarked flights have changed
	 */
	public abstract void notifyListeners();
	
	/**
	 * insert a bookmarked flight into starred flights
	 * 
	 * @param f
	 */
	public abstract void insertFlight(Flight f);
	
	/**
	 * Remove bookmarked flight from list
	 * 
	 * @param f
	 */
	public abstract void removeFlight(Flight f);
	
	/**
	 * Update flight
	 * 
	 * @param changed
	 */
	public abstract void updateFlight(Flight changed);
	

	/**
	 * check if a flight is bookmarked
	 * 
	 * @param f
	 * @return
	 */
	public abstract boolean flightExists(Flight f);	
	
	
	/**
	 * Get all bookmarked Flights
	 * @return
	 */
	public abstract List getFlights();

	/**
	 * Fires the event to refresh bookmarked flights 
	 */
	public abstract void refreshBookmarks();
}

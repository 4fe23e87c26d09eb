/*
 * Callbacks a screen exposes so it can be redrawn, reminded of queued waypoints, or shown a
 * message.
 */
package weldadex.driverapp.activity;

import java.util.List;

import weldadex.driverapp.model.Message;
import weldadex.driverapp.model.Waypoint;

public interface IRefreshActivity {
	public void refreshUI();

	public void reminderUI(List<Waypoint> waypointQueue);

	public void showMessage(Message message);
}

/*
 * Declares one no-argument update callback for fragments to implement.
 */
package weldadex.driverapp.activity;

public interface UpdatableFragment {
	void update();
}

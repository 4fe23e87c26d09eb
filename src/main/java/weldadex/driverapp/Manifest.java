/*
 * Defines the app's custom permission names as string constants, nested under a permission class.
 */
package weldadex.driverapp;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="weldadex.driverapp.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="weldadex.driverapp.permission.MAPS_RECEIVE";
  }
}

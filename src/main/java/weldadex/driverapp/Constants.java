/*
 * Holds the build's fixed country selection and the list of supported countries.
 */
package weldadex.driverapp;

public class Constants {

    public static final Country country = Country.ID;

    public enum Country { SG, MY, ID, VN, DEV }
}

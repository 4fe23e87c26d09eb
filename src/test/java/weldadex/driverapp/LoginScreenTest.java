/*
 * Checks the login screen on a fresh start: the country label reads ID, the username field is an
 * EditText, and two config links appear once loaded. It also checks that a login with a username
 * but no password ends in the incorrect-credentials dialog.
 */
package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import weldadex.driverapp.activity.DriverLoginActivity;

public class LoginScreenTest extends AppTest {

    @Test
    public void startsToTheLoginFormWithConfigLinks() {
        DriverLoginActivity activity = start(DriverLoginActivity.class, new Intent());
        assertEquals("ID", ((TextView) activity.findViewById(R.id.country_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.driver_username) instanceof EditText);
        ListView links = (ListView) activity.findViewById(R.id.driver_config_list);
        // The adapter count is read only after the list turns visible, since the links show once
        // loaded.
        waitFor("config links", () -> links.getVisibility() == View.VISIBLE);
        assertEquals(2, links.getAdapter().getCount());
    }

    @Test
    public void emptyPasswordSaysIncorrectCredentials() {
        DriverLoginActivity activity = start(DriverLoginActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.driver_username)).setText("driver1");
        // The click handler is called directly with a null view, and the check then waits for the
        // dialog instead of reading it at once.
        activity.onClickLogin(null);
        waitFor("the message", () -> dialogText().contains(activity.getString(R.string.incorrect_credentials)));
    }
}

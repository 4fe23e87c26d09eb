package weldadex.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import weldadex.driverapp.activity.DriverLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void startsToTheLoginForm() {
        DriverLoginActivity activity = Robolectric.buildActivity(DriverLoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("ID", ((TextView) activity.findViewById(R.id.country_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.driver_username) instanceof EditText);
        assertTrue(activity.findViewById(R.id.driver_password) instanceof EditText);
    }
}

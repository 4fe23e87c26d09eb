package weldadex.driverapp.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import weldadex.driverapp.NVDriverApplication;
import weldadex.driverapp.R;

/**
 * The scanner with a text field: a typed code is handled as a scanned one in the same mode.
 */
public class BarCodeTypeInActivity extends BarCodeScannerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field goes first in the mode's layout, so that the views below it move down.
        ViewGroup modeLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Inflating against the parent without attaching gives the field the parent's layout
        // params.
        modeLayout.addView(getLayoutInflater().inflate(R.layout.bar_code_type_in, modeLayout, false), 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStop reads the intent extra again, so registration and removal use the same test.
        if (isInboundScanning()) {
            ((NVDriverApplication) getApplication()).setActiveActivity(NVDriverApplication.ActivityType.INBOUND_TYPEIN_SCANNING, this);
        }
    }

    @Override
    protected void onStop() {
        if (isInboundScanning()) {
            ((NVDriverApplication) getApplication()).removeActiveActivity(NVDriverApplication.ActivityType.INBOUND_TYPEIN_SCANNING);
        }
        super.onStop();
    }

    public void onClickTypeIn(View view) {
        EditText codeText = (EditText) findViewById(R.id.type_in_code);
        String code = codeText.getText().toString().trim();
        // Whitespace-only input does nothing.
        if (!code.isEmpty()) {
            handleResultCode(code);
            codeText.getText().clear();
        }
    }

    private boolean isInboundScanning() {
        Object parcelType = getIntent().getSerializableExtra(PARCEL_TYPE);
        // A missing extra is null and never counts as inbound scanning.
        return parcelType == ParcelType.TRUCK_INBOUND_PARCEL || parcelType == ParcelType.OUTBOUND_PARCEL;
    }
}

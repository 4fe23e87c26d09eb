/*
 * Shows the cash-on-delivery amounts for the COD IDs passed in the intent, totals them, and
 * returns the cash the driver enters. Creation removes duplicate IDs, looks up each amount in the
 * database, sums them into totalCash and pre-fills the input with that sum. Confirming validates
 * the input and returns it as the "cashCollected" string extra, asking first when it differs from
 * the total.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import weldadex.driverapp.R;
import weldadex.driverapp.adapter.CODListAdapter;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.COD;
import weldadex.driverapp.utils.Utils;

public class CODActivity extends Activity
{
    ListView CODListView;
    private ArrayList<Integer> CODIds = new ArrayList<>();
    List<COD> uniqueCods = new ArrayList<>();
    /**
     * Sum of each distinct COD's cash; the entered amount is compared against it.
     */
    BigDecimal totalCash = new BigDecimal(0);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cod_total_cash);

        CODIds = getIntent().getIntegerArrayListExtra("CODIds");

        // Duplicate IDs are dropped so a COD listed twice is counted once; e.g. IDs 5,5,7 sum the
        // cash of 5 and 7 only. Set iteration order also decides the list order.
        Set<Integer> uniqueCODIds = new HashSet<>();
        uniqueCODIds.addAll(CODIds);

        // A failure anywhere in this block is only printed, leaving the screen partly filled and
        // totalCash holding whatever was summed so far.
        try {
            for (Integer id : uniqueCODIds) {
                COD cod = new COD(id, "", DatabaseManager.getCashByCodId(id));
                uniqueCods.add(cod);
                totalCash = totalCash.add(cod.getCash());
            }
            TextView textView = (TextView) findViewById(R.id.totalCash);
            EditText editText = (EditText) findViewById(R.id.totalCashInput);
            textView.setText(totalCash.toString());
            editText.setText(totalCash.toString());



            CODListAdapter codListAdapter = new CODListAdapter(getBaseContext(), uniqueCods);
            CODListView = (ListView) findViewById(R.id.list_transaction_cod);
            CODListView.setAdapter(codListAdapter);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickConfirm (View v) {
        final Intent returnIntent = new Intent();

        EditText editText = (EditText) findViewById(R.id.totalCashInput);
        if (editText.getText().toString().trim().isEmpty()) {
            Utils.toast(this,"Please enter the cash collected.", Toast.LENGTH_SHORT);
        }
        else {
            // The typed text must be a plain decimal. Anything else, such as a lone "." or a
            // grouping comma, gets the same format message as too many decimal places.
            final BigDecimal cashCollected;
            try {
                cashCollected = new BigDecimal(editText.getText().toString());
            } catch (NumberFormatException e) {
                Utils.toast(this,"Invalid currency format, please try again.", Toast.LENGTH_SHORT);
                return;
            }
            // Amounts with more than two decimal places, as reported by
            // Utils.getNumberOfDecimalPlaces, are rejected with the same message as unparsable
            // text.
            if (Utils.getNumberOfDecimalPlaces(cashCollected) > 2) {
                Utils.toast(this,"Invalid currency format, please try again.", Toast.LENGTH_SHORT);
            }
            else {
                returnIntent.putExtra("cashCollected", cashCollected.toString());
                // compareTo ignores scale, so an entry of 10.0 matches a total of 10.00 and
                // returns straight away without the dialog.
                if (cashCollected.compareTo(totalCash) != 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    AlertDialog alert;
                    builder.setTitle("Confirm")
                            .setMessage("Cash Collected is not equal to total of $" + totalCash.toString() + "?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    CODActivity.this.setResult(RESULT_OK, returnIntent);
                                    CODActivity.this.finish();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                // Cancel only closes the dialog, leaving the driver on this screen
                                // with the entry intact.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            });

                    alert = builder.create();
                    alert.show();

                } else {
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        }
    }

    public void onClickCancel (View v) {
        // Finishes without setting a result, so the caller receives RESULT_CANCELED and no amount.
        finish();
    }
}

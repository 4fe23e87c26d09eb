/*
 * Shows the stored log entries from the database in a list and lets the user clear them; when
 * there are none, it only shows a toast.
 */
package weldadex.driverapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import weldadex.driverapp.R;
import weldadex.driverapp.adapter.LogListAdapter;
import weldadex.driverapp.dao.DatabaseManager;
import weldadex.driverapp.model.Log;
import weldadex.driverapp.utils.Utils;

public class LogListActivity extends Activity {
	private ListView listView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logs_list);
		// Any error while loading is only printed, which leaves the screen without a list.
		try {
			final List<Log> logs = DatabaseManager.getAllLogs();
			if (logs == null || logs.size() == 0) {
				Utils.toast(this,
						"There is no logs " , Toast.LENGTH_LONG);
			} else {
				final LogListAdapter logListAdapter = new LogListAdapter(
						getBaseContext(), logs);
				listView = (ListView) findViewById(R.id.list_logs_id);
				listView.setAdapter(logListAdapter);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every stored log, then empties the list. listView is still null when no logs were
	 * loaded, so the adapter is reset only if the list was filled.
	 */
	public void onButtonClear(View view) {
		DatabaseManager.clearAllLogs();
		Utils.toast(this, "All logs have been cleared", Toast.LENGTH_SHORT);
		if (listView != null) {
			listView.setAdapter(null);
		}
	}
}

/*
 * Keeps a list of named entries in the default SharedPreferences and lets the user pick, add or
 * remove them. Entry i keeps its name under NAME+i and its two frequencies under FR_MAX_HF+i and
 * FR_MAX_LF+i. LIST_SIZE holds the count, and NAME alone holds the current selection. onCreate
 * builds the ListView from these keys. A tap turns the chosen entry's frequencies into periods in
 * Global, while onAdd and onRemove rewrite the keys and rebuild the adapter. Changes go through
 * the shared editor and are saved with commit.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZenListActivity extends Activity {
	/**
	 * The indexed keys get the entry position appended, so entry 2's name is stored under
	 * ZenName2.
	 */
	public static final String LIST_SIZE = "list_zen_size";
	/**
	 * The reliability keys carry no index, so every added entry writes over the same value.
	 */
	public static final String FR_MAX_HF_RELIABILITY = "frMaxHfReliability";
        public static final String FR_MAX_HF = "frMaxHf";
	public static final String FR_MAX_LF_RELIABILITY = "frMaxLfReliability";
        public static final String FR_MAX_LF = "frMaxLf";
        public static final String NAME = "ZenName";
       
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	private ListView listview;
	private TextView selectedZen;
	private StableArrayAdapter adapter;

	/**
	 * The list order matches the stored indices, which lets the click handler read frequencies by
	 * list position.
	 */
	private ArrayList<String> list;

	protected LinearLayout infoMenu;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zenlist_activity);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		selectedZen = (TextView) this.findViewById(R.id.selected_user);
		// With no LIST_SIZE stored the count is 0 and the list starts empty; a missing name at an
		// index shows as "not exists".
		int size = prefs.getInt(LIST_SIZE, 0);
		String zenName = prefs.getString(NAME, "default");
		selectedZen.setText(zenName);
		listview = (ListView) findViewById(R.id.listView1);

		String[] values = new String[size];
		for (int i = 0; i < values.length; i++) {
			Log.d("STLOC-", NAME + i + " - " + size + " = " + prefs.getString(NAME + i, "not exists"));
			values[i] = prefs.getString(NAME + i, "not exists");
		}

		list = new ArrayList<String>();
		for (int i = 0; i < values.length; ++i) {
			list.add(values[i]);
		}
		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final String item = (String) parent.getItemAtPosition(position);
				selectedZen.setText(item);
				editor.putString(NAME, item);
				// isZen is set first and cleared if either frequency is not positive, so it stays
				// true only when both are usable.
				Global.isZen = true;
				float frMaxHf = prefs.getFloat(FR_MAX_HF + position, 0);
				float frMaxLf = prefs.getFloat(FR_MAX_LF + position, 0);
				// A frequency becomes a period in milliseconds: 2 gives 1000 / 2 = 500, and the
				// value 1 written by onAdd gives 1000.
				if (frMaxHf > 0)
					Global.timeMaxHf = 1000 / frMaxHf;
				else
					Global.isZen = false;
				if (frMaxLf > 0)
					Global.timeMaxLf = 1000 / frMaxLf;
				else
					Global.isZen = false;
				// Only the selected name is persisted here; the Global values live in memory only.
				editor.commit();

			};// on item click

		});

		int size2 = prefs.getInt(LIST_SIZE, 88);
		Log.d("STLOC-settings", "size = " + size2);
	}

	/**
	 * Appends an entry named "pohoda" with both frequencies 1 and makes it the selection. The new
	 * index is the old count: with 3 entries, LIST_SIZE becomes 4 and the new keys end in 3.
	 * Global changes only when the entry is tapped.
	 */
	public void onAdd(View v) {
		int size = prefs.getInt(LIST_SIZE, 0);
		String text = "pohoda";
		editor.putString(NAME, text);
		editor.putInt(LIST_SIZE, ++size);
		editor.putString(NAME + (size - 1), text);
		editor.putFloat(FR_MAX_HF + (size - 1), 1);
		editor.putFloat(FR_MAX_HF_RELIABILITY, 2);
		
		editor.putFloat(FR_MAX_LF + (size - 1), 1);
		editor.putFloat(FR_MAX_LF_RELIABILITY, 2);
		
		Log.d("STLOC-", NAME + (size - 1) + " - " + text);
		selectedZen.setText(text);
		list.add(text);
		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);
		editor.commit();
	}

	/**
	 * Removes the selected entry by shifting every later entry down one slot and dropping the last
	 * one. At least one entry always remains.
	 */
	public void onRemove(View v) {
		int size = prefs.getInt(LIST_SIZE, 0);
		if (size < 2)
			return;
		// Set at the first matching name and kept true, so every slot from there on takes the next
		// slot's values.
		boolean isMove = false;
		String[] values = new String[size];
		for (int i = 0; i < values.length; i++) {
			values[i] = prefs.getString(NAME + i, "not exists");

			// Entries are matched by their text, so the first entry whose name equals the
			// selection starts the shift. If no name matches, nothing is removed.
			if (values[i].equals(selectedZen.getText())) {
				isMove = true;
			}

			if (isMove) {
				// The last slot has no successor, so its name key is dropped; its stale value in
				// values is left out of the rebuilt list.
				if (values.length - 1 > i) {
					values[i] = prefs.getString(NAME + (i + 1), "not exists");
					// The frequencies move with the names, so each position keeps its own entry's.
					editor.putString(NAME + i, prefs.getString(NAME + (i + 1), "def"+i));
					editor.putFloat(FR_MAX_HF + i, prefs.getFloat(FR_MAX_HF + (i + 1), 0));
					editor.putFloat(FR_MAX_LF + i, prefs.getFloat(FR_MAX_LF + (i + 1), 0));
				} else {
					editor.remove(NAME + i);
				}
			}
		}
		// With no match no key was rewritten, so the count stays as it was.
		if (!isMove)
			return;
		editor.putInt(LIST_SIZE, --size);
		editor.commit();

		// Rebuilds the list from the shifted values without the last slot: with A, B, C and B
		// selected it becomes A, C.
		list = new ArrayList<String>();
		for (int i = 0; i < values.length-1; ++i) {
			Log.d("STLOC-", "after remove Name" + i + " = " + values[i]);
			list.add(values[i]);
		}
		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);

	}

	/**
	 * Returning true without adding items leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("result" + resultCode);
		if (resultCode == RESULT_OK) {
			System.out.println(R.string.ok);
		}
		if (resultCode == RESULT_CANCELED) {
			System.out.println("NO");
		}
	}

	/**
	 * Gives each row an id equal to its name's index in the list it was built from, so ids stay
	 * fixed for this adapter's life. A repeated name keeps the index of its last occurrence,
	 * because put replaces the earlier mapping.
	 */
	class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			// A name missing from the map gets id 0.
			return mIdMap != null && mIdMap.containsKey(item) ? mIdMap.get(item) : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}
}

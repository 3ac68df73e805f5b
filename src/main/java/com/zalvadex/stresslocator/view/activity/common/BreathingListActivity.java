/*
 * Lets the user pick a breathing pattern from a list kept in shared preferences, shows the chosen
 * name, and adds or removes list entries. When fewer than two entries are stored, onCreate seeds
 * the list with a regular-breathing entry plus one entry per row of the bhold table, then fills a
 * ListView from the settings model. Tapping a row stores its position as the current breathing.
 * onAdd and onRemove edit the indexed name keys and LIST_SIZE directly through the preference
 * editor, then rebuild the adapter from the in-memory list.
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
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BreathingListActivity extends Activity {

	/**
	 * These are preference keys; per-entry values are stored under the key with the entry index
	 * appended, e.g. breathing_name2 for the third entry.
	 */
	public static final String LIST_SIZE = "list_breathing_size";
	public static final String NAME = "breathing_name";
	public static final String INHALE = "inhale";
	public static final String HOLD1 = "hold1";
	public static final String EXHALE = "exhale";
	public static final String HOLD2 = "hold2";

	private ListView listview;
	private StableArrayAdapter adapter;
	private TextView selectedBreathing;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private ArrayList<String> list;
	protected LinearLayout infoMenu;
	
	private SLSettingsModel settings;
	

	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.breathinglist_activity);
		
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		settings = SLSettingsModel.getInstance(prefs);
		editor = prefs.edit();
		selectedBreathing = (TextView) findViewById(R.id.selected_user);

		
		int size = prefs.getInt(LIST_SIZE, 0);
		String mName = prefs.getString(NAME, "default");
		selectedBreathing.setText(mName);

		listview = (ListView) findViewById(R.id.listView1);
		String[] values = new String[size];
		// A stored size of 0 or 1 counts as an unseeded list and rebuilds all defaults. Each bhold
		// row is split on ';' into a rate label and four phase values, so the first row becomes
		// index 1 with the label 'Breath Holding 5/min' and inhale 3600, hold1 600, exhale 7200,
		// hold2 600.
		if (size <= 1) {
			values = new String[bhold.length + 1];
			values[0] = "Regular breathing";
			settings.setBreathing(0, values[0]);
			settings.setCurrentBreathing(0);
			for (int i = 0; i < bhold.length; i++) {
				String[] data = bhold[i].split(";");
				String binfo = "Breath Holding " + data[0] + "/min";
				settings.setBreathing(i+1, binfo);
				values[i+1] = binfo;
				settings.setInhale(i+1, Integer.parseInt(data[1]));
				settings.setHold1(i+1, Integer.parseInt(data[2]));
				settings.setExhale(i+1, Integer.parseInt(data[3]));
				settings.setHold2(i+1, Integer.parseInt(data[4]));
			}
			
			size = bhold.length+1;
			settings.setBreathingListSize(size);
			settings.commit();
		}

		// Names are always read again from the settings model, so the array built above only fixes
		// how many entries are shown.
		for (int i = 0; i < values.length; i++) {
			Log.d("STLOC-", NAME + i + " - " + size + " = " + settings.getBreathing(i));
			values[i] = settings.getBreathing(i);
		}

		// fill the list with the breathing names
		list = new ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			list.add(values[i]);
		}

		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The list position is the index stored as the current breathing, so the list
				// order must match the indexed keys.
				final String item = (String) parent.getItemAtPosition(position);
				// show the selected breathing on screen
				selectedBreathing.setText(item);
				// store the selected breathing in the settings
				
				settings.setCurrentBreathing(position);
				settings.commit();
				
			}
		});

		int s = prefs.getInt(LIST_SIZE, 88);
		Log.d("STLOC-settings", "size = " + s);
	}

	public void onBack(View v) {
		onBackPressed();
		return;
	}

	/**
	 * Appends a fixed-name entry at index size, makes it the shown selection and rebuilds the
	 * adapter so the new row appears. The edits reach preferences only at the commit at the end.
	 */
	public void onAdd(View v) {
		int size = prefs.getInt(LIST_SIZE, 0);
		String name = "pohoda";

		editor.putString(NAME, name);
		editor.putInt(LIST_SIZE, size + 1);
		editor.putString(NAME + size, name);
		editor.putFloat(INHALE + size, 1);
		editor.putFloat(HOLD2, 2);
		editor.putFloat(EXHALE + size, 1);
		editor.putFloat(HOLD1, 2);

		Log.d("STLOC-", NAME + size + " - " + name);
		selectedBreathing.setText(name);
		list.add(name);
		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);
		editor.commit();
	}

	public void onRemove(View v) {
		int size = prefs.getInt(LIST_SIZE, 0);
		// the last remaining entry can't be deleted
		if (size < 2)
			return;

		boolean isMove = false;
		String[] values = new String[size];

		// When the entry matching the shown name is found, every later name moves down one slot
		// and the last key is removed; if no name matches, nothing is removed.
		for (int i = 0; i < values.length; i++) {
			// Pending editor changes are not visible through prefs before commit, so reading NAME
			// + (i + 1) below still returns the original neighbour. Trace with A, B, C and B
			// shown: index 1 becomes C, index 2 is removed, and the list rebuilt below shows A, C.
			values[i] = prefs.getString(NAME + i, "not exists");
			if (values[i].equals(selectedBreathing.getText()))
				isMove = true;

			if (isMove == true) {
				if ((values.length - 1) > i) {
					values[i] = prefs.getString(NAME + (i + 1), "not exists");
					editor.putString(NAME + i, prefs.getString(NAME + (i + 1), "def" + i));
				} else {
					editor.remove(NAME + i);
				}
			}
		}
		if (!isMove)
			return;

		editor.putInt(LIST_SIZE, (size - 1));

		editor.commit();

		list = new ArrayList<String>();
		// Stopping at values.length - 1 drops the final slot, which after the shift holds a copy
		// of the last name.
		for (int i = 0; i < (values.length - 1); i++) {
			Log.d("STLOC-", "after remove Name" + i + " = " + values[i]);
			list.add(values[i]);
		}
		adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("result" + resultCode);
		if (resultCode == RESULT_OK)
			System.out.println(R.string.ok);
		if (resultCode == RESULT_CANCELED)
			System.out.println("NO");
	}

	String[] bhold = {	
								  "5;3600;600;7200;600"
								, "6;3000;500;6000;500" 
								, "7;2500;400;5100;400"
								, "8;2200;300;4500;300"
								, "9;1900;300;4000;300"
								, "10;1800;300;3600;300"
								, "11;1600;200;3200;200"
								, "12;1500;200;3000;200"
								, "13;1300;200;2800;200"
								, "14;1200;200;2500;200" };

	/**
	 * Gives each name a row id equal to its index in the list passed at construction. Duplicate
	 * names share the id of their last occurrence, and names not in the map get 0. A new adapter
	 * is built after each add and remove, which rebuilds the map.
	 */
	class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		public long getItemId(int position) {
			String item = getItem(position);
			return mIdMap != null && mIdMap.containsKey(item) ? mIdMap.get(item) : 0;
		}

		public boolean hasStableIds() {
			return true;
		}

	}
}

package com.zalvadex.stresslocator.view.activity.common;

import android.view.View;
import android.widget.AdapterView;

/**
 * Selects the clicked user of MultiUsersActivity: its slot "Name<i>", "Age<i>", "GUID<i>" and
 * "sl9<i>" becomes the current "Name", "Age", "GUID" and "sl9".
 */
public class UserItemClickListener implements AdapterView.OnItemClickListener {

	private final MultiUsersActivity activity;

	public UserItemClickListener(MultiUsersActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the slot index, so the list order must match the slot order.
		String name = activity.preferences.getString("Name" + position, "not exists");
		activity.preferencesEditor.putString("Name", name);
		// A missing slot yields "not exists", "30", "-" and "-".
		activity.preferencesEditor.putString("Age", activity.preferences.getString("Age" + position, "30"));
		activity.preferencesEditor.putString("GUID", activity.preferences.getString("GUID" + position, "-"));
		activity.preferencesEditor.putString("sl9", activity.preferences.getString("sl9" + position, "-"));
		// Only the preferences change here. Global picks up the new user at its next
		// updatePreferences.
		activity.preferencesEditor.commit();
		activity.selectedUserText.setText(name);
	}
}

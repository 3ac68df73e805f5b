package com.zalvadex.stresslocator.view.activity.common;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * List of the user names shown by MultiUsersActivity.
 */
public class UserListAdapter extends ArrayAdapter<String> {

	public UserListAdapter(Context context, MultiUsersActivity activity, int resource, ArrayList<String> names) {
		// The list is used by reference, so adding a name and calling notifyDataSetChanged shows
		// it.
		super(context, resource, names);
	}
}

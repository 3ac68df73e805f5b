/*
 * Holds the dialog's input fields and the slot index fixed when the dialog was built. On OK it
 * parses the age and asks UserTool.validate for an error message. If there is one, it is shown in
 * the alert view. Otherwise the new slot is written through the activity's preferences editor and
 * the name is appended to the shown list.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvadex.stresslocator.utils.UserTool;

import java.util.UUID;

/**
 * OK of MultiUsersActivity's add dialog: checks the input, then stores the new user in slot size
 * ("Name<size>", "Age<size>", "GUID<size>", "sl9<size>") and shows it in the list.
 */
public class AddUserClickListener implements View.OnClickListener {

	private final MultiUsersActivity activity;
	private final EditText email, sl9, age, name;
	private final int size;
	private final TextView alert;
	private final Dialog dialog;

	public AddUserClickListener(MultiUsersActivity activity, EditText email, EditText sl9, EditText age,
			EditText name, int size, TextView alert, Dialog dialog) {
		this.activity = activity;
		this.email = email;
		this.sl9 = sl9;
		this.age = age;
		this.name = name;
		this.size = size;
		this.alert = alert;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		int userAge;
		try {
			userAge = Integer.parseInt(age.getText().toString());
		} catch (NumberFormatException e) {
			// A non-numeric age is passed on as -1 for the check to judge.
			userAge = -1;
		}
		String userName = name.getText().toString();
		String error = UserTool.validate(activity, userName, email.getText().toString(), userAge);
		if (error != null) {
			alert.setText(error);
			alert.setVisibility(View.VISIBLE);
			return;
		}
		// size is the number of users so far and so the next free slot. With slots 0 and 1 taken,
		// size is 2, the keys become "Name2" and so on, and list_size becomes 3.
		activity.preferencesEditor.putString("Name" + size, userName);
		activity.preferencesEditor.putString("Age" + size, Integer.toString(userAge));
		// Each new user gets its own random GUID; the email text is used only by the check above.
		activity.preferencesEditor.putString("GUID" + size, UUID.randomUUID().toString());
		activity.preferencesEditor.putString("sl9" + size, sl9.getText().toString());
		activity.preferencesEditor.putInt("list_size", size + 1);
		activity.preferencesEditor.commit();
		activity.userNames.add(userName);
		activity.userAdapter.notifyDataSetChanged();
		dialog.dismiss();
	}
}

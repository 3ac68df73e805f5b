/*
 * Keeps a list of users in the default shared preferences, stored under indexed keys such as
 * Name0, Age0, GUID0 and sl90 with the count in list_size, and shows their names in a list. On
 * creation an empty list is seeded with the current single-user values, and the user list is then
 * read back into the adapter. onAdd opens an entry dialog whose OK button hands the current count
 * to AddUserClickListener, and onRemove shifts stored entries over the selected user and rebuilds
 * the adapter. preferences and preferencesEditor are shared by all of these methods.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;

import java.util.ArrayList;

public class MultiUsersActivity extends Activity{

	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	TextView selectedUserText;
	
	ArrayList userNames;
	
	ListView userListView;
	UserListAdapter userAdapter;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiusers_activity);
		// Edit and Back of the shared layout belong to MultiUsersSettingActivity.
		findViewById(R.id.buttonEdit).setVisibility(View.GONE);
		findViewById(R.id.buttonBack).setVisibility(View.GONE);

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();


		selectedUserText = (TextView)findViewById( R.id.selected_user ) ;
		int size = preferences.getInt( "list_size", 0 );
		String selected = preferences.getString( "Name", "default" );
		selectedUserText.setText( selected );
		
		userListView = (ListView)findViewById( R.id.listView1 );
		String names[];
		// With no stored list, the current Name, Age, GUID and sl9 values become entry 0 and
		// list_size becomes 1, so the loop below can read Name0.
		if( size == 0 ){
			names = new String[1];
			names[0] = selected; 
			
			preferencesEditor.putString( "Name0", selected);
			preferencesEditor.putString( "Age0", preferences.getString( "Age", "30" ) );
			preferencesEditor.putString( "GUID0", preferences.getString( "GUID", "-" ) );
			preferencesEditor.putString( "sl90", preferences.getString( "sl9", "-" ) );
			preferencesEditor.putInt( "list_size", 1 );
			preferencesEditor.commit();			
			// A new editor is taken after the commit, so later methods stage changes on their own
			// editor.
			preferencesEditor = preferences.edit();
		}
		else{
			names = new String[size];
		}
		// Each name is read by index from 0 to list_size-1, and a missing key shows as "not
		// exists".
		for( int i = 0; i < names.length; i++ ){
			Log.d("STLOC-", "Name"+i+ " - " +size + " = "+preferences.getString( "Name"+i, "not exists" ) );
			names[i] = preferences.getString( "Name"+i, "not exists" );
		}
		userNames = new ArrayList();
		for ( int i = 0; i < names.length; i++) { 
			userNames.add( names[i] );
		}		
		userAdapter = new UserListAdapter( this, this, android.R.layout.simple_list_item_1, userNames );
		userListView.setAdapter( userAdapter );
		userListView.setOnItemClickListener( new UserItemClickListener( this ) );

		Log.d( "STLOC-settings", "size = " + preferences.getInt( "list_size", 88 ) );
	}

	public void onAdd( View v ){

		final Dialog dialog = new Dialog( this );
		dialog.setContentView(R.layout.main_dialog_user_info);
		dialog.setTitle("Please insert");

		final TextView alert = (TextView) dialog.findViewById( R.id.alert );
		alert.setVisibility( TextView.GONE );
		TextView alertSl9 = (TextView) dialog.findViewById( R.id.alertSl9 );
		alertSl9.setVisibility( TextView.GONE );

		final EditText editName = (EditText) dialog.findViewById( R.id.editName );
		final EditText editAge = (EditText) dialog.findViewById( R.id.editAge );
		final EditText editEmail = (EditText) dialog.findViewById( R.id.editEmail );
		final EditText editSl9 = (EditText) dialog.findViewById( R.id.sl9 );
		
		Button buttonOK = (Button) dialog.findViewById( R.id.DialogButtonOK );
		// The count is read when the dialog opens and is passed to the listener as it stands at
		// that moment.
		final int size = preferences.getInt( "list_size", 0 );
		buttonOK.setOnClickListener( 
				new AddUserClickListener( this, editEmail, editSl9, editAge, editName, size, alert, dialog ) );
		dialog.show();
	}
	public void onRemove( View v ){
		int size = preferences.getInt( "list_size", 0 );

		// With fewer than two users nothing is removed, so the list never becomes empty.
		if( size < 2 )
			return;

		String names[] = new String[size];
		boolean itemFound = false;
		// From the selected user on, every stored entry is shifted down by one and the last one is removed
		for( int i = 0 ; i< names.length ; i++ ){
			names[i] = preferences.getString( "Name"+i, "not exists" );

			// Matching is by the displayed selected name, so with duplicate names the first match
			// is the one removed; with no match nothing is removed.
			if( names[i].equals( selectedUserText.getText() ) )
				itemFound = true;

			// For example, with A, B, C stored and B selected: at i=1 Name1 takes C's values, and
			// at i=2, the last slot, the index-2 keys are removed, leaving A, C with list_size 2.
			if( itemFound){
				if( names.length-1 >  i) {
					names[i] = preferences.getString( "Name"+(i+1), "not exists" );
					preferencesEditor.putString( "Name"+i, preferences.getString( "Name"+(i+1),  "def"+i  ) );
					preferencesEditor.putString( "Age"+i, preferences.getString( "Age"+(i+1), ""+i ) );
					preferencesEditor.putString( "GUID"+i, preferences.getString( "GUID"+(i+1), ""+i ) );
					preferencesEditor.putString( "sl9"+i, preferences.getString( "sl9"+(i+1), ""+i ) );
				} else {
					preferencesEditor.remove( "Name"+i );
					preferencesEditor.remove( "Age"+i );
					preferencesEditor.remove( "GUID"+i );
					preferencesEditor.remove( "sl9"+i );					
				}
			}
		}
		// No puts were staged when there is no match, so returning here leaves the stored list
		// unchanged.
		if( !itemFound )
			return;
		preferencesEditor.putInt( "list_size", size-1 );
		preferencesEditor.commit();

		userNames = new ArrayList();
		// The last slot of names is dropped, since its contents were shifted into the slot below.
		for ( int i = 0; i < names.length-1; i++) {
			Log.d("STLOC-", "after remove Name"+i+ " = " +names[i] );
			userNames.add( names[i] );
		}		
		userAdapter = new UserListAdapter( this, this, android.R.layout.simple_list_item_1, userNames );
		userListView.setAdapter( userAdapter );
		// The removed user was the selected one, so the selection goes to the first user.
		userListView.performItemClick( null, 0, 0 );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the result code is printed to standard output, and nothing in the activity changes.
		System.out.println("result" + resultCode);
		if (resultCode == RESULT_OK)
			System.out.println(R.string.ok);
		if (resultCode == RESULT_CANCELED)
			System.out.println("NO");

	}

}

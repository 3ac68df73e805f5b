/*
 * Manages a list of users kept in the default shared preferences through a MultiUsersManager. The
 * screen shows the selected user's name and lists every user, and lets the person select, add,
 * edit or remove one. onCreate builds the manager, the list adapter and the tap listener. The
 * public handlers each take a View, the form of a click handler. After each change the adapter is
 * rebuilt from muManager.getList(). The remove button is hidden while there are at most one user
 * and shown again once an add leaves more than one.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.utils.IUserDialogCLose;
import com.zalvadex.stresslocator.utils.UserTool;
import com.zalvadex.stresslocatorcommon.model.MultiUsersManager;
import com.zalvadex.stresslocatorcommon.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MultiUsersSettingActivity extends Activity {
	private MultiUsersManager muManager;
	protected LinearLayout infoMenu;
	private ListView listview;
	private StableArrayAdapter adapter;
	private Button buttonDelete;
	private TextView selectedUser;
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.multiusers_activity);
        
        // Defaults are written only for keys not set yet (readAgain is false), and this happens
        // before the manager reads the preferences.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        
        
        muManager= new MultiUsersManager(
        		PreferenceManager.getDefaultSharedPreferences(this) );
        
        selectedUser= (TextView)findViewById(R.id.selected_user);
        
        buttonDelete=(Button)findViewById(R.id.buttonRemove);
        // With one user or none, the remove button is hidden, so the last user cannot be removed
        // from this screen.
        if ( muManager.getSize() <= 1) {
        	buttonDelete.setVisibility(View.GONE);
        }
    
	    Button button=(Button)findViewById(R.id.buttonEdit);
	    
	    String userName= muManager.getSelectedUser().getName();
	    selectedUser.setText( userName );
	    
	    listview =(ListView)findViewById(R.id.listView1);

	    adapter=new StableArrayAdapter(this,
	    	       R.layout.simple_list_item, muManager.getList());
	    

		listview.setAdapter(adapter);
		// A tap stores the tapped list position as the selected user and then shows the name the
		// manager reports for it.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view,
	                int position, long id) {
	        	
	        	muManager.selectUserToPreferences( position );
	            selectedUser.setText( muManager.getSelectedUser().getName() );
	        }

	    });
	    
	    int size= muManager.getSize();	        
	    Log.d("STLOC-settings", "size = " +size);
		
	}

	/**
	 * Removes the selected user, rebuilds the adapter so the list shows the change, and then shows
	 * the name of whichever user the manager reports as selected afterwards.
	 */
	public void onRemove(View v) {
		muManager.removeSelectedUser();
		
		adapter=new StableArrayAdapter(this,
				android.R.layout.simple_list_item_1, muManager.getList());
		
		listview.setAdapter(adapter);
	    
	
	    if ( muManager.getSize() <= 1) {
        	buttonDelete.setVisibility(View.GONE);
        }
	    
	    selectedUser.setText( muManager.getSelectedUser().getName() );
	}
	
	public void onBack(View v) {
		finish();		
	}
	
    /**
     * Opens the edit dialog for the selected user; refresh runs once right away and again when the
     * dialog closes.
     */
    public void onEdit(View v)  {

        UserTool.editUserInfo(muManager, this, new IUserDialogCLose() {
        	@Override
        	public void dialogClosed ()
        	{
        		refresh();
        	}
        });
        refresh();
    }	
	
    public void onAdd(View v)  {
    	// A blank user is appended first, so it sits in the last slot that the dialog and the GUID
    	// step below both use.
    	muManager.add(new User("", -1, "", "other", ""));
    	
        UserTool.editUserInfo(muManager, this, new IUserDialogCLose() {
        	@Override
        	public void dialogClosed ()
        	{
        		refresh();
				// The new user gets a random UUID string as its GUID only once the dialog has
				// closed.
				UUID uuid = UUID.randomUUID(); 
       	     	String randomUUIDString = uuid.toString();
       	        Log.d("STLOC-GUID"+muManager.getSize(), "GUID: " + randomUUIDString);
       	        // The new user is the last slot, getSize()-1.
       	        muManager.setGuid( muManager.getSize()-1, randomUUIDString);
        	    // After an add there are two or more users, so the remove button that onCreate or
        	    // onRemove hid is shown again.
        	    if ( muManager.getSize() >1) {
            		buttonDelete.setVisibility(View.VISIBLE);
                }
        	}
        });
        
    }		
	    
    /**
     * A new adapter replaces the old one instead of being notified, because StableArrayAdapter
     * fills its id map only in its constructor.
     */
    private void refresh(){
    	adapter=new StableArrayAdapter(this,
        	       android.R.layout.simple_list_item_1, muManager.getList());
		listview.setAdapter(adapter);
    }
    
	/**
	 * Each user's item id is its list index at construction time, looked up by the User object,
	 * and hasStableIds reports true.
	 */
	class StableArrayAdapter extends ArrayAdapter<User> {

		/**
		 * Users are HashMap keys, so lookups depend on User's equals and hashCode, and equal users
		 * share the last index put.
		 */
		HashMap<User, Integer> mIdMap = new HashMap<User, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<User> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}
		
		
	    @Override
	    public long getItemId(int position) {
	        User item = getItem(position);
	        // A user missing from the map gets id 0.
	        return mIdMap !=null && mIdMap.containsKey(item) ? mIdMap.get(item) : 0;
	    }
	    
	    @Override
	    public boolean hasStableIds(){
	        return true;
	    }
 


	}
	// Para o menu ações 
	
	
			@Override
		    public boolean onCreateOptionsMenu(Menu menu) {
		    	
		        return true;
		    }
		    
		    @Override
		    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    	// Only logs the result code, and nothing else acts on it.
		    	System.out.println("result"+resultCode);
		    	if (resultCode == RESULT_OK) {
		            System.out.println(R.string.ok);
		        }
		        if (resultCode == RESULT_CANCELED) {    
		            System.out.println("NO");
		           }
		    } 
			
}

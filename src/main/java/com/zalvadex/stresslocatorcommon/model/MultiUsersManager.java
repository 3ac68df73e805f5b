/*
 * Keeps user profiles in SharedPreferences as indexed keys ("Name0", "Age0", … up to list_size-1).
 * It also keeps an unindexed copy of the selected user's fields ("Name", "Age", …), which
 * SLSettingsModel reads. The constructor loads the selected user from the unindexed keys, fills
 * slot 0 from it when list_size is 0, and rebuilds the in-memory list from the indexed slots. add
 * appends a slot and selects it, and updateUser overwrites the selected slot. removeSelectedUser
 * shifts the later slots down and selects slot 0. The list, size and iSelectedUser fields mirror
 * the stored keys, and these methods keep them in step.
 */
package com.zalvadex.stresslocatorcommon.model;

import android.content.SharedPreferences;

import com.zalvadex.stresslocatorcommon.utils.Log;

import java.util.ArrayList;

public class MultiUsersManager {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private ArrayList<User> list;
    /**
     * Slot that updateUser writes to; set by the constructor, add and selectUserToPreferences.
     */
    private int iSelectedUser = 0;
    private User selectedUser = new User ();
    /**
     * Mirrors "list_size"; add uses the current value as the index of the new slot.
     */
    private int size = 0;

    public MultiUsersManager(SharedPreferences prefs) {
        this.prefs = prefs;
        editor = prefs.edit();
        size = prefs.getInt("list_size", 0);
        selectedUser.setName(prefs.getString("Name", "default"));
        selectedUser.setEmail(prefs.getString("Email", "no email"));
        // Age ends up as 30 when the key is missing and 29 when the stored text is not a number.
        int age = 29;
        try{
            age = Integer.parseInt(prefs.getString("Age", "30"));
        } catch (Exception e) {

        }
        selectedUser.setAge(age);
        selectedUser.setGuid(prefs.getString("GUID", "-"));
        selectedUser.setSl9(prefs.getString("sl9", "-"));
        selectedUser.setGender(prefs.getString("Gender", "-"));

        User[] values;
        if (size == 0) {
            values = new User[1];
            values[0] = selectedUser;
            editor.putString("Name"+0, selectedUser.getName());
            editor.putString("Email"+0, selectedUser.getEmail());
            editor.putString("Age"+0, ""+selectedUser.getAge());
            editor.putString("GUID"+0, selectedUser.getGuid());
            // "sl90" is the same key as "sl9"+0 for slot 0.
            editor.putString("sl90", selectedUser.getSl9());
            editor.putString("Gender"+0, selectedUser.getGender());
            editor.putInt("selected_user", 0);

            editor.putInt("list_size", 1);
            size = 1;
            editor.commit();
            editor = prefs.edit();
        } else
            values = new User[size];


        // Read after the seeding step, so a fresh store yields selected slot 0.
        iSelectedUser = prefs.getInt("selected_user", 0);
        for(int i = 0; i < values.length; i++) {
            Log.d ("STLOC-","Name"+i+" - "+size+ " = "+  prefs.getString("Name"+i, "not exists"));
            // Each entry is a new object from getUser, even slot 0 after seeding, so list entries
            // are never the selectedUser instance here.
            values[i] = getUser(i);
        }
        list = new ArrayList<User>();
        for(int i = 0; i < values.length; i++)
            list.add(values[i]);

        // This local shadows the field and is only logged.
        int size = prefs.getInt("list_size", 88);
        Log.d ("STLOC-settings", "size = "+size);
    }

    public User getSelectedUser() {
     return selectedUser;
    }

    /**
     * Builds a new User from slot i's keys; a missing slot gives name "X", email "-", GUID "-" and
     * age 30 (29 if the stored age is not numeric).
     */
    public User getUser(int i){
        User u = new User();
        u.setName(prefs.getString("Name"+i, "X"));
        int age = 29;
        try{
            age = Integer.parseInt(prefs.getString("Age"+i, "30"));
        } catch (Exception e) {

        }
        u.setAge(age);
        u.setGuid(prefs.getString("GUID"+i, "-"));
        u.setSl9(prefs.getString("sl9"+i, "-"));
        u.setGender(prefs.getString("Gender"+i, "-"));
        u.setEmail(prefs.getString("Email"+i, "-"));
        return u;
    }

    public void selectUserToPreferences (int pos) {
        // A position past the end is clamped to the last slot, e.g. pos 5 with 3 users selects
        // slot 2.
        if (list.size()<=pos)
            pos=list.size()-1;
        // A null entry is rebuilt from the stored slot.
        if (list.get(pos) == null) {
            selectedUser = getUser(pos);
        } else
            selectedUser = list.get (pos);

        // Copies the chosen user to the unindexed keys, including GUID and a second gender key
        // "GenderList", then commits.
        editor.putString("Name", selectedUser.getName());
        Log.d("STLOC-settings", "selectUserToPreferences = "+selectedUser.toString());
        editor.putString("Email", selectedUser.getEmail());
        editor.putString("Age", ""+selectedUser.getAge());
        editor.putString("GUID", selectedUser.getGuid());
        editor.putString("sl9", selectedUser.getSl9());
        editor.putString("Gender", selectedUser.getGender());
        editor.putString("GenderList", selectedUser.getGender());
        editor.putInt("selected_user", pos);
        editor.commit();
        iSelectedUser = pos;
        Log.d("STLOC-settings", "selectUserToPreferences (get) = "+prefs.getString("Name", "uuu"));
    }

    public void add (User user) {
        // Sanitising runs only when the name is not purely ASCII letters or its length is outside
        // 2..29. An empty name becomes "X", and 30+ characters are cut to 29. / \ & ' " become
        // "-": "Ann O'Neil" becomes "Ann O-Neil", and the space stays.
        if (!user.getName().matches("[a-zA-Z]+") || user.getName().length() >= 30 || user.getName().length() <= 1) {
            if (user.getName().length()<=0)
                user.setName("X");
            if (user.getName().length()>=30)
                user.setName(user.getName().substring(0,29));
            user.setName(user.getName().replace("/", "-").replace("\\", "-").replace("&", "-").replace("'", "-").replace("\"", "-"));
        }
        // Ages outside 0..110 are replaced by 30.
        if (user.getAge()<0||user.getAge()>110)
            user.setAge(30);
        editor.putString("Name", user.getName());
        editor.putString("Email", user.getEmail());
        editor.putString("Age", Integer.toString(user.getAge()));
        editor.putString("sl9", user.getSl9());
        editor.putString("Gender", user.getGender());
        // The new user goes into slot `size` and becomes selected. GUID is not written here.
        editor.putInt("list_size", size+1);
        editor.putString("Name"+size, user.getName());
        editor.putString("Email"+size, user.getEmail());
        editor.putString("Age"+size, Integer.toString(user.getAge()));
        editor.putString("sl9"+size, user.getSl9());
        editor.putString("Gender"+size, user.getGender());
        iSelectedUser = size;
        editor.putInt("selected_user", size);
        // Incremented only after the old value served as index, e.g. size 2 writes slot 2 and
        // list_size 3.
        size++;
        editor.commit();
        Log.d ("STLOC-"+user.getName(),"Name"+iSelectedUser+" - "+  user.getName());

        selectedUser = user;

        // The list holds the same object as selectedUser, so later changes to one show in the
        // other.
        list.add (selectedUser);
    }

    /**
     * Writes to the slot of the selected user (iSelectedUser).
     */
    public void updateUser (User user) {
        // Only preferences change: list, selectedUser and the GUID keys are left as they were.
        editor.putString("Name", user.getName());
        editor.putString("Email", user.getEmail());
        editor.putString("Age", Integer.toString(user.getAge()));
        editor.putString("sl9", user.getSl9());
        editor.putString("Gender", user.getGender());
        editor.putString("Name"+iSelectedUser, user.getName());
        editor.putString("Email"+iSelectedUser, user.getEmail());
        editor.putString("Age"+iSelectedUser, Integer.toString(user.getAge()));
        editor.putString("sl9"+iSelectedUser, user.getSl9());
        editor.putString("Gender"+iSelectedUser, user.getGender());
        editor.commit();
    }

    public void removeSelectedUser () {
        // Re-read from storage; with fewer than two users nothing is removed.
        size = prefs.getInt("list_size", 0);
        if (size>=2) {
            boolean isMove=false;
            User []values = new User[size];
            Log.d("STLOC-", "selectedUser" + selectedUser);
            for (int i = 0; i < values.length; i++) {
                // Entries load lazily, so values[i+1] is still null when copied below; those slots
                // become null and are reloaded from the committed keys in the second loop.
                if (values[i]==null)
                    values[i]=getUser(i);
                // The shift starts at the first slot whose name equals the selected user's name;
                // with duplicate names the first match is removed.
                if (values[i].getName().equals(selectedUser.getName())) {
                    isMove = true;
                }
                if (isMove) {
                    if (values.length - 1 > i) {
                        values[i] = values[i + 1];
                        // Reads come from prefs, which still hold the pre-shift values until the
                        // commit below, so slot i gets the original slot i+1. Example: A,B,C with
                        // B selected gives slot 1 = C, and slot 2 is removed.
                        editor.putString("Name" + i, prefs.getString("Name" + (i + 1), "def" + i));
                        editor.putString("Email" + i, prefs.getString("Email" + (i + 1), "def" + i));
                        editor.putString("Age" + i, prefs.getString("Age" + (i + 1), "" + (i)));
                        editor.putString("GUID" + i, prefs.getString("GUID" + (i + 1), "" + (i)));
                        editor.putString("sl9" + i, prefs.getString("sl9" + (i + 1), "" + (i)));
                        editor.putString("Gender" + i, prefs.getString("Gender" + (i + 1), "" + (i)));
                    } else {
                        editor.remove("Name" + i);
                        editor.remove("Email" + i);
                        editor.remove("Age" + i);
                        editor.remove("GUID" + i);
                        editor.remove("sl9" + i);
                        editor.remove("Gender" + i);

                    }
                }
            }
            editor.putInt("list_size",size - 1);
            editor.commit();
            size = size - 1;
            list = new ArrayList<User>();
            for (int i = 0; i < size; i++) {
                if (values[i]==null) {
                    values[i]=getUser(i);
                    Log.d("STLOC-", "(values[i] == null" + i+" = "+values[i].getName());
                }
                Log.d("STLOC-", "after remove Name" + i +" = "+values[i].getName());
                list.add(values[i]);
            }

            // Afterwards slot 0 is always selected and written to the unindexed keys.
            selectUserToPreferences(0);
        }
    }
    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<User> getList () {
        return list;
    }

    public int getSize () {
        return size;
    }
    /**
     * Writes GUID to slot id and to the unindexed key whichever user is selected, and commits at
     * once.
     */
    public void setGuid (int id, String s) {
        editor.putString("GUID"+id, s);
        editor.putString("GUID", s);
        editor.commit();
    }

}

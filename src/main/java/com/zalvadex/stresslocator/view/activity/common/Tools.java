/*
 * Static helpers used by the app's screens to share results, write diagnostics, read an
 * authorization key and show popup dialogs. The capture methods render a view's drawing cache to
 * PNG and save files under StressLocator/<name>/Screen on external storage, named by
 * CalendarTime's current date, before opening a send chooser. The result dialog's share button
 * calls snapAndShare on its own graph. The settings screen calls showCustomDialog when a free
 * build picks a program outside its allowed set. Errors in file work are printed and then either
 * dropped or returned as false.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorcommon.utils.CalendarTime;
import com.zalvadex.stresslocatorcommon.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {

	/**
	 * Passes null as the second view, so the overload captures the activity's charts_layout;
	 * content itself is never read.
	 */
	public static boolean snapAndShare(Activity activity, View content) {
		return snapAndShare(activity, content, null);
	}

	/**
	 * Captures content2, or charts_layout when it is null, as a PNG. Saves it to a dated file and
	 * again through MediaStore, then shares the MediaStore URI. Returns true once the chooser is
	 * started and false on any exception; content is not read.
	 */
	public static boolean snapAndShare(Activity activity, View content, View content2) {

		View mcontent2 = content2;

        File dir = null;
        if(mcontent2 == null){
            mcontent2 = activity.findViewById(R.id.charts_layout);
        }

		// Turning the cache on before getDrawingCache makes the view build the bitmap; it is
		// turned off again just before the chooser starts.
		mcontent2.setDrawingCacheEnabled(true);
		Bitmap b = mcontent2.getDrawingCache();

        dir = new File(Environment.getExternalStorageDirectory()+File.separator+"/StressLocator/" +
                Global.getNAME() + "/Screen");

		dir.mkdirs();

		
		String extr = Environment.getExternalStorageDirectory().toString();

		File myPath = new File(extr,"/StressLocator/" + Global.getNAME() +  "/Screen/"
				+ "StressLocatorResult_" + CalendarTime.getActualDate() + ".png");
		
		try {
			FileOutputStream fos = new FileOutputStream(myPath);
			// Quality 100 has no effect here because PNG output is lossless.
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			// A MediaStore entry holding the picture yields a content URI that other apps can
			// open in place of a raw path.
			ContentValues values = new ContentValues(2);
			values.put("mime_type", "image/png");
			Uri screen  = activity.getContentResolver().insert(
				    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream os = activity.getContentResolver().openOutputStream(screen);
			// Compresses the same bitmap a second time, now into the MediaStore entry, apart from
			// the file written above.
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();

		     Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		    sharingIntent.setType("image/png");
		    sharingIntent.putExtra(Intent.EXTRA_STREAM, screen);

		    mcontent2.setDrawingCacheEnabled(false);

		    activity.startActivity(Intent.createChooser(sharingIntent, "Send options"));

		   return true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Saves a charts_layout screenshot and the log as two dated files, then offers both in a
	 * single ACTION_SEND_MULTIPLE email chooser. If the screenshot step fails, the error is only
	 * printed and the log step still runs. Both file URIs are attached either way.
	 */
	public static void shareForDeveloper(Activity activity) {
		View mcontent2 = activity.findViewById(R.id.charts_layout);
		mcontent2.setDrawingCacheEnabled(true);
		Bitmap b = mcontent2.getDrawingCache();


        File dirscr = new File(Environment.getExternalStorageDirectory()+File.separator+"/StressLocator/" +
                Global.getNAME() + "/Screen");
        dirscr.mkdirs();
		
		String extr = Environment.getExternalStorageDirectory().toString();

		File myPathscr = new File(extr,"/StressLocator/" + Global.getNAME() +  "/Screen/"
				+ "StressLocatorResult_" + CalendarTime.getActualDate() + ".png");
		
		try {
			FileOutputStream fosscr = new FileOutputStream(myPathscr);

			b.compress(Bitmap.CompressFormat.PNG, 100, fosscr);
							
			fosscr.flush();
			fosscr.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Store log
        File dir = new File(Environment.getExternalStorageDirectory()+File.separator+"/StressLocator/" +
                Global.getNAME() + "/Screen");
        dir.mkdirs();
		
		String extr2 = Environment.getExternalStorageDirectory().toString();

		File myPath = new File(extr2,"/StressLocator/" + Global.getNAME() +  "/Screen/"
				+ "StressLocatorResult_" + CalendarTime.getActualDate() + ".txt");

		
		try {
			FileOutputStream fos = new FileOutputStream(myPath);
					
			String LINE_SEPARATOR = "\n";
			
			// The report begins with the version line, followed by all the text gathered in
			// Log.logdata.
			String logResult = ("version: StressLocator "+ Global.strversion + LINE_SEPARATOR + Log.logdata.toString());
			fos.write(logResult.getBytes());
			fos.flush();
			fos.close();

		    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		     emailIntent.setType("text/plain");
		     emailIntent.putExtra(Intent.EXTRA_SUBJECT, "StressLocator - Developer report");
		     emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"developer@mail.example"}); 
		     emailIntent.putExtra(Intent.EXTRA_TEXT, "Please add your comment here: "); 
		     // File URIs are built from absolute paths; the list puts the log before the
		     // screenshot.
		     Uri log = Uri.parse("file://" + myPath.getAbsolutePath());
		     Uri screen = Uri.parse("file://" + myPathscr.getAbsolutePath()); 

			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(log);
			uris.add(screen);
		     
		     emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

			activity.startActivity(Intent.createChooser(emailIntent, "Send options"));

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Shares the text of the html_text view as the message body with a store link added. content
	 * is not used, and the method returns true once the chooser starts.
	 */
	public static boolean shareResult(Activity activity, View content) {
		TextView html = (TextView)activity.findViewById(R.id.html_text);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		 sharingIntent.setType("text/html");
		 sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "StressLocator Biofeedback Contest Result");
		 sharingIntent.putExtra(Intent.EXTRA_TEXT,
				 html.getText() + "\n\nGet it on Google Play - https://play.google.com/store/apps/details?id=com.zalvadex.stresslocatorfree");
		  
		 activity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
		 
		 return true;
	}

	/**
	 * Same as shareResult, but with html_text_history, a history subject and the pro store link.
	 */
	public static boolean shareResultHistory(Activity activity, View content) {
		TextView html = (TextView)activity.findViewById(R.id.html_text_history);
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		 sharingIntent.setType("text/html");
		 sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "StressLocator History");
		 sharingIntent.putExtra(Intent.EXTRA_TEXT,
				 html.getText() + "\n\nGet it on Google Play - https://play.google.com/store/apps/details?id=com.zalvadex.stresslocatorpro");
		  
		 activity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
		 
		 return true;
	}
	
	/**
	 * Adds one to the global measure_index and stores it as a string, since the preference keeps
	 * it as text; 7 becomes "8". setDefaultValues with false fills defaults only if that has never
	 * been done. Global.updatePreferences then reloads the globals from prefs.
	 */
	public static void updateMeasureCounter(Activity activity){ 
		PreferenceManager.setDefaultValues(activity, R.xml.preferences, false);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		 SharedPreferences.Editor editor = prefs.edit();
		 int measure_index = Global.measure_index;
		 measure_index++;
		 editor.putString("measure_index",Integer.toString(measure_index));
		 editor.commit();
		 Global.updatePreferences(prefs);
		 android.util.Log.d("STLOC-INFO", "index of measure = " + measure_index);		
	}
	
	/**
	 * Reads at most 400 characters from the URI in the launching intent's data and returns the
	 * trimmed text after "sl9=". Returns "-" when there is no data, the content cannot be opened
	 * or does not match, or an error occurs. A toast reports success or rejection.
	 */
	public static String readAndStoreKeyFromIntent(Activity activity){
		String sl9 = "-"; //Default response
		// Read authorization key from the intent data
		Intent intent = activity.getIntent();
		try {
		    if (intent.getData() != null) {
		            Uri data = intent.getData();
		            ContentResolver contentResolver = activity.getContentResolver();
		            InputStream input = null;
		            try {
		                input = contentResolver.openInputStream(data);
		            } catch (FileNotFoundException e) {
		            	Toast.makeText(activity.getApplicationContext(), "This file is not supported", Toast.LENGTH_LONG).show();
		            	return sl9;	
		            }
		            
		            StringBuilder builder = new StringBuilder();
		            int ch;
		            int iter = 0;
		            try {
		          	  // Each byte read becomes one char, and reading stops after 400, so a large
		          	  // file is never loaded whole.
		          	  while(((ch = input.read()) != -1) && (iter< 400)){
		          		  iter++;
		          		  builder.append((char)ch);
		          	  }
		          	String[] splited = builder.toString().split("=");
		          	// Content must split into exactly two parts on "=" with "sl9" in the first;
		          	// e.g. "sl9=ABC\n" gives "ABC", while a value containing "=" is rejected.
		          	if(splited.length == 2 && splited[0].contains("sl9")){
		          		String AuthKey = splited[1].trim();
		          		Toast.makeText(activity.getApplicationContext(), "Authorization code ("+AuthKey+") has been added", Toast.LENGTH_LONG).show();
		          		return AuthKey;	
		          	} else {
		          		Toast.makeText(activity.getApplicationContext(), "This file is not supported " + splited[0]
		          				+ " - " + iter + " ," + splited.length, Toast.LENGTH_LONG).show();

		          		return sl9;	
		          	}
		            } catch (IOException e) {
		          	  // After a read error, control falls through to the final return of "-".
		          	  e.printStackTrace();
		            }
		    }
		} catch (Exception e) {
			android.util.Log.d("STLOC-ERROR", "error reading key");
		}
      return sl9;
	}
	
	/**
	 * Passes no string title, so the iTitle resource becomes the title.
	 */
	public static void showCustomDialog(int iTitle, int itext, Activity activity){
		showCustomDialog(iTitle, itext, activity, null);
	}

	/**
	 * Shows the charts_dialog_buypro popup. A non-null title overrides the iTitle resource, an
	 * itext of 0 hides the text, and both store buttons open the store page and close the dialog.
	 * The settings screen passes 0, 0 and the entry label, so only the title and buttons show.
	 */
	public static void showCustomDialog(int iTitle, int itext, Activity activity, String title){
		final Activity myActivity = activity;
		final Dialog dialog = new Dialog(myActivity,R.style.popup_theme);
		dialog.setContentView(R.layout.charts_dialog_buypro);
		if(title == null){
			dialog.setTitle(iTitle);
		}else{
			dialog.setTitle(title);
		}

	  TextView text = (TextView) dialog.findViewById(R.id.textDownload);
		if(itext != 0){
		  text.setText(itext);
		}else{
			// INVISIBLE keeps the text's space in the layout, unlike GONE.
			text.setVisibility(View.INVISIBLE);
		}

		text.setTextColor(Color.WHITE);
	  Button buttonOK = (Button) dialog.findViewById(R.id.DialogButtonOK);
	  // if button is clicked, close the custom dialog
	  buttonOK.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	      dialog.dismiss();
	    }
	  });

		View.OnClickListener eshop = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "https://play.google.com/store/apps/details?id=com.zalvadex.stresslocatorpro";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				myActivity.startActivity(i);
				dialog.dismiss();
			}};

		ImageButton buttonEshop0 = (ImageButton) dialog.findViewById(R.id.proImageButton1);
		buttonEshop0.setVisibility(View.VISIBLE);
		buttonEshop0.setOnClickListener(eshop);

		Button buttonEshop = (Button) dialog.findViewById(R.id.DialogButtonEshop);
		buttonEshop.setVisibility(View.VISIBLE);
		buttonEshop.setOnClickListener(eshop);

	  dialog.show();
	}

	/**
	 * response must contain a newline: the first line is a rank and the rest is the message. For
	 * example, "2\nGood run" shows the second-place medal and the text "\nGood run", including the
	 * newline. A non-numeric first line leaves position at -1 and hides the medal.
	 */
	public static void showResultDialog(String response, Activity activity){
		 int position = -1;
	     try{
             position = Integer.parseInt(response.substring(0, (response.indexOf('\n'))));
          }catch (Exception e){
          }
          final Activity myActivity = activity;

		 final Dialog dialog = new Dialog(activity,R.style.popup_theme);
		dialog.setContentView(R.layout.charts_dialog_contest_result);
         
		TextView textTime = (TextView) dialog.findViewById(R.id.texttimestamp);
		// hh is the 12-hour clock with no AM/PM marker, so 14:05 shows as 02:05.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy hh:mm");
		String date = sdf.format(new Date()); 
		textTime.setText(date);
		
	  TextView text = (TextView) dialog.findViewById(R.id.textDownload);
	  text.setText(response.substring(response.indexOf('\n')));
	  
	  ImageView medal = (ImageView) dialog.findViewById(R.id.medal);
	  
	  switch(position){
	  case 1:
		  medal.setImageResource(R.drawable.position1);
		  break;
	  case 2:
		  medal.setImageResource(R.drawable.position2);
		  break;
	  case 3:
		  medal.setImageResource(R.drawable.position3);
		  break;
	  default:
		  medal.setVisibility(View.INVISIBLE);
		  break;
	  }

		  Button dialogButton = (Button) dialog.findViewById(R.id.DialogButtonOK);
	  dialogButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      dialog.dismiss();
		    }
		  });
	  
	  Button dialogButtonShare = (Button) dialog.findViewById(R.id.DialogButtonShare);
	  dialogButtonShare.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		      // Captures the dialog's graphlayout rather than charts_layout; myActivity is final
		      // so this listener can use it.
		      snapAndShare(myActivity, null, dialog.findViewById(R.id.graphlayout));
		    }
		  });

	  dialog.show();
	}

	//Email validation
	public static boolean isValidEmail(String email) {
		String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();

	}
}

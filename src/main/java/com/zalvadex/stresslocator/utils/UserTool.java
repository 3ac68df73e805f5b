/*
 * Collects a user's name, age, email, gender and sl9 value through a dialog, checks them, and then
 * registers the email with a server. checkUserInfo saves the values to shared preferences and
 * opens another activity, while editUserInfo writes them into the selected user of a
 * MultiUsersManager. Both call registerEmail, which sends the RSA-encrypted email from an
 * AsyncTask and reads the reply in a Handler. The reply picks one IPostAction callback: ok,
 * existingEmail (which leads to the checkSL9 code prompt) or timeOut (which leads to the
 * dialogTimeout retry dialog). A preference boolean keyed by the email itself records a finished
 * registration, so later calls skip the network.
 */
package com.zalvadex.stresslocator.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.crypt.RSACipher;
import com.zalvadex.stresslocator.view.activity.common.Tools;
import com.zalvadex.stresslocatorcommon.model.MultiUsersManager;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UserTool {
	/**
	 * Holds the last text typed into the checkSL9 prompt; it is static and shared, and each press
	 * of OK overwrites it.
	 */
	private static String m_Text = "";

	/**
	 * Body of the latest server reply, written by the background thread and read by the Handler;
	 * it is static, so overlapping registrations share one value.
	 */
	public static String strResponse = "";
	/**
	 * The base address already has a query string, so registerEmail appends every later parameter
	 * with "&".
	 */
	private static final String URL = "http://www.app-service.example/maps/register?ver=1";


	/**
	 * Returns true at once when a usable age is stored; otherwise it shows the dialog and returns
	 * false, and nextClass is started later from the registration callbacks. With optional set, no
	 * stored sl9 is needed and validation errors do not block saving.
	 */
	public static boolean checkUserInfo(SharedPreferences prefs, final Activity activity, final Class<?> nextClass,
			boolean optional) {
		// The default "-1" fails isDigitsOnly because of the minus sign, so vek stays -1; an empty
		// string passes isDigitsOnly but parseInt throws, which also leaves -1, as does a digit
		// string too long for an int.
		final String svek = prefs.getString("Age", "-1");
		final Editor editor = prefs.edit();

		int vek = -1;
		if (TextUtils.isDigitsOnly(svek)) {
			try {
				vek = Integer.parseInt(svek);
			} catch (NumberFormatException e) {
			}
		}
		// In required mode, a stored sl9 shorter than 8 characters forces the dialog even when the
		// age is valid; the default "0" has length 1, so a user with no stored sl9 always sees it.
		if (optional==false) {
			String sl9 = prefs.getString("sl9", "0");
			if (sl9.length()< 8) {
				vek = -1;
			}
		}
		Log.d("STLOC-INFO", "checkUserInfo, age = " + vek + ", svek = " + svek);

		if (vek >= 0) {
			return true;
		}
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.main_dialog_user_info);
		dialog.setTitle(R.string.please_insert);
		final TextView ageInfo = (TextView) dialog.findViewById(R.id.alert);
		ageInfo.setVisibility(View.GONE);
		TextView sl9Info = (TextView) dialog.findViewById(R.id.alertSl9);
		sl9Info.setVisibility(View.GONE);
		final EditText editName = (EditText) dialog.findViewById(R.id.editName);
		final EditText editAge = (EditText) dialog.findViewById(R.id.editAge);
		final EditText editSl9 = (EditText) dialog.findViewById(R.id.sl9);
		// Any age text that contains a minus sign is cleared before the dialog is shown.
		if (editAge != null ) {
			if ( editAge.getText().toString().contains("-")) {
				editAge.setText("");
			}															
		}
		final RadioGroup radioGender = (RadioGroup) dialog.findViewById(R.id.genderRadioGroup);
		final EditText editEmail = (EditText) dialog.findViewById(R.id.editEmail);

		
		Button dialogButton = (Button) dialog.findViewById(R.id.DialogButtonOK);
		dialogButton.setOnClickListener(new OnClickListener() {
			String input_nick = "";
			String input_email = "";
			String sl9 = "";
			String gender = "other";
			Integer age = -1;
			@Override
			public void onClick(View v) {

				// Each widget read is wrapped so that a null view from findViewById, or any other
				// exception, falls back to a default instead of ending the click.
				try {
					input_email = editEmail.getText().toString();
				} catch (Exception e) {
					input_email = "";
				}
				try {
					sl9 = editSl9.getText().toString();
				} catch (Exception e) {
					sl9 = "";
				}

				try {
					int checkedId = radioGender.getCheckedRadioButtonId();
					if (checkedId==R.id.radioButtonMale) {
						gender = "male";
					} else if (checkedId==R.id.radioButtonFemale) {
						gender = "female";
					} else {
						gender = "other";
					}
				} catch (Exception e) {
					gender = "other";
				}					
				
				try {
					input_nick = editName.getText().toString();
				} catch (Exception e) {
					input_nick = "";
				}
				try {
					// Integer.valueOf throws on empty or non-numeric text, which maps to -1; for
					// example "42" gives 42 and "abc" gives -1.
					age = Integer.valueOf(editAge.getText().toString());
				} catch (Exception e) {
					age = -1;
				}

				Log.d("STLOC-" + input_nick,
						input_nick.matches("[a-zA-Z]+") + " a " + input_nick.length());					
				// Names of 2 to 29 ASCII letters are kept unchanged; any other name is cut to 29
				// characters and has / \ & ' " replaced by "-", so "O'Neil" becomes "O-Neil".
				if (   input_nick.matches("[a-zA-Z]+") && input_nick.length() < 30  && input_nick.length() > 1) {
					

				} else {
					if (input_nick.length() <= 0)
						input_nick = "";
					if (input_nick.length() >= 30)
						input_nick = input_nick.substring(0, 29);
					input_nick = input_nick.replace("/", "-");
					input_nick = input_nick.replace("\\", "-");
					input_nick = input_nick.replace("&", "-");
					input_nick = input_nick.replace("'", "-");
					input_nick = input_nick.replace("\"", "-");
				}					

				String resultValidate = null;
				// validate returns null on success or the first failing message, checked in this
				// order: email, then age, then name.
				resultValidate = validate(activity,input_nick,input_email,age);

				// In optional mode a failed validation is ignored and the values are saved anyway.
				if (resultValidate != null && optional==false) {
						ageInfo.setText(resultValidate);
						ageInfo.setVisibility(View.VISIBLE);

				} else {

					// A missing or unparsable age (-1) is stored as 30; an age above 130 is kept
					// as typed when optional is set.
					if (age < 0) {
						age = 30;
					}						

					Log.d("STLOC-", "checkUserInfo - OK");
					editor.putString("Name", input_nick);
					editor.putString("Name0", input_nick);	
					editor.putString("Age", Integer.toString(age));						
					editor.putString("Email", input_email);
					editor.putString("sl9", sl9);
					editor.putString("Gender", gender);
					editor.putBoolean("autosend", true);
					// commit writes synchronously, so registerEmail reads the new "Email" value
					// straight after.
					editor.commit();
					// The dialog closes before registration, and the next activity opens only from
					// ok or from a matching code, so a timeout followed by Cancel leaves the user
					// on the current activity.
					dialog.dismiss();						
					registerEmail(activity, new IPostAction() {
						@Override
						public void ok() {
							Intent intent = new Intent(activity, nextClass);
							activity.startActivity(intent);								
						}							
						@Override
						public void existingEmail(final String sl9) {
							final MultiUsersManager muManager = new MultiUsersManager(PreferenceManager.getDefaultSharedPreferences(activity));
							checkSL9(sl9, activity, muManager, new IPositiveOrNegative() {
								
								@Override
								public void ok() {
									editor.putString("sl9", sl9);
									editor.commit();										
									Intent intent = new Intent(activity, nextClass);
									activity.startActivity(intent);	
								}
								
								@Override
								public void cancel() {
								}
							});								
						}
						@Override
						public void timeOut(IPostAction action) {
							dialogTimeout(activity, action);
						}
					});

				}
			}
		});				
		dialog.show();
		
		return false;
	}

	/**
	 * Fills the dialog from the selected user, writes the edits into that user and muManager, then
	 * registers. It always returns false; the dialog stays open until registration succeeds or the
	 * code prompt is answered, and then dialogClosed is called.
	 */
	public static boolean editUserInfo(final MultiUsersManager muManager, final Activity activity,
			final IUserDialogCLose iUserDialogClose) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.main_dialog_user_info);
		dialog.setTitle(R.string.please_insert);
		final TextView ageInfo = (TextView) dialog.findViewById(R.id.alert);
		ageInfo.setVisibility(View.GONE);
		TextView sl9Info = (TextView) dialog.findViewById(R.id.alertSl9);
		sl9Info.setVisibility(View.GONE);
		final EditText editName = (EditText) dialog.findViewById(R.id.editName);
		final EditText editAge = (EditText) dialog.findViewById(R.id.editAge);
		final EditText editSl9 = (EditText) dialog.findViewById(R.id.sl9);
		final EditText editEmail = (EditText) dialog.findViewById(R.id.editEmail);
		final RadioGroup radioGender = (RadioGroup) dialog.findViewById(R.id.genderRadioGroup);
		int checkedId = radioGender.getCheckedRadioButtonId();
		final User user = muManager.getSelectedUser();
		if (user.getGender().equals("male")) {
			radioGender.check(R.id.radioButtonMale);
		} else if (user.getGender().equals("female")) {
			radioGender.check(R.id.radioButtonFemale);
		} else {
			radioGender.check(R.id.radioButtonOthers);
		}		
		editName.setText(user.getName());
		// The numeric age is shown as text so it can be edited.
		editAge.setText(String.valueOf(user.getAge()));
		editEmail.setText(user.getEmail());				

		Button dialogButton = (Button) dialog.findViewById(R.id.DialogButtonOK);
		dialogButton.setOnClickListener(new OnClickListener() {
			String input_nick = "";
			String input_email = "";
			String sl9 = "";
			String gender = "other";
			Integer age = -1;
			@Override
			public void onClick(View v) {

				try {
					input_email = editEmail.getText().toString();
				} catch (Exception e) {
					input_email = "";
				}
				try {
					sl9 = editSl9.getText().toString();
				} catch (Exception e) {
					sl9 = "";
				}

				try {
					int checkedId = radioGender.getCheckedRadioButtonId();
					if (checkedId==R.id.radioButtonMale) {
						gender = "male";
					} else if (checkedId==R.id.radioButtonFemale) {
						gender = "female";
					} else {
						gender = "other";
					}
				} catch (Exception e) {
					gender = "other";
				}					

				try {
					input_nick = editName.getText().toString();
				} catch (Exception e) {
					input_nick = "";
				}
				try {
					age = Integer.valueOf(editAge.getText().toString());
				} catch (Exception e) {
					age = -1;
				}

				Log.d("STLOC-" + input_nick,
						input_nick.matches("[a-zA-Z]+") + " a " + input_nick.length());
				if (input_nick.matches("[a-zA-Z]+") && input_nick.length() < 30  && input_nick.length() > 1) {


				} else {
					if (input_nick.length() <= 0)
						input_nick = "";
					if (input_nick.length() >= 30)
						input_nick = input_nick.substring(0, 29);
					input_nick = input_nick.replace("/", "-");
					input_nick = input_nick.replace("\\", "-");
					input_nick = input_nick.replace("&", "-");
					input_nick = input_nick.replace("'", "-");
					input_nick = input_nick.replace("\"", "-");
				}					

				String resultValidate = null;
				resultValidate = validate(activity,input_nick,input_email,age);
				// validation is only enforced for "glg" packages
				if (!Global.strpackage.contains("glg")) {
					resultValidate = null;
				}

				if (resultValidate != null) {
					ageInfo.setText(resultValidate);
					ageInfo.setVisibility(View.VISIBLE);

				} else {

					Log.d("STLOC-", "checkUserInfo - OK");
					user.setName(input_nick);
					user.setAge(age);					
					user.setEmail(input_email);
					// The typed sl9 is used only when it has more than 8 characters; shorter or
					// empty input keeps the user's current value.
					if (sl9.length()>8) {
						user.setSl9(sl9);
					}
					
					user.setGender(gender);
					// The user is updated before registration, so the edits persist even if
					// registration times out or the code is wrong.
					muManager.updateUser(user);
					// registerEmail reads the email from the default preferences key "Email", not
					// from the user object.
					registerEmail(activity, new IPostAction() {
						@Override
						public void ok() {
							iUserDialogClose.dialogClosed();							
							dialog.dismiss();							
						}
						@Override
						public void existingEmail(final String existingSl9) {
							checkSL9(existingSl9, activity, muManager, new IPositiveOrNegative() {
								
								@Override
								public void ok() {
									// A confirmed code is saved in the SLSettingsModel singleton
									// and committed before the dialog closes.
									SLSettingsModel.getInstance().setSl9(existingSl9);
									SLSettingsModel.getInstance().commit();
									iUserDialogClose.dialogClosed();
									dialog.dismiss();																	
								}

								@Override
								public void cancel() {
									// A wrong code or Cancel in the prompt removes the selected
									// user from the manager.
									muManager.removeSelectedUser();									
									iUserDialogClose.dialogClosed();
									dialog.dismiss();																	
								}
							});								
						}
						@Override
						public void timeOut(IPostAction postAction) {
							dialogTimeout(activity, postAction);
						}
					});

				}
			}
		});				
		dialog.show();		

		return false;
	}

	/**
	 * Reconnect runs registerEmail again with the same callback, so another failure shows this
	 * dialog again; Cancel only closes it and calls nothing.
	 */
	private static void dialogTimeout(final Activity activity, final IPostAction postAction) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Unable to connect server for register/login your email.");
		builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				registerEmail(activity, postAction);
				dialog.cancel();
			}
		});	
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});			
		builder.show();
	}

	/**
	 * Compares the typed text exactly (case-sensitive, no trimming) with the code from the server.
	 * A match sets the user's sl9, marks the email as registered so later registerEmail calls skip
	 * the network, and calls ok. A mismatch or Cancel calls cancel, and closing the prompt without
	 * pressing a button calls neither.
	 */
	private static void checkSL9(final String sl9, final Context activity, final MultiUsersManager muManager, final IPositiveOrNegative iPoN) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Your email is registerd, write your cloud id.");

		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				m_Text = input.getText().toString();
				if (sl9.equals(m_Text)) {
					muManager.getSelectedUser().setSl9(sl9);
					SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(activity);				    
					// With no stored email the flag is saved under the key "xxx".
					final String email = prefs2.getString("Email", "xxx");
					Editor editor2 = prefs2.edit();
					editor2.putBoolean(email, true);														
					editor2.commit();	
					Toast.makeText(activity, "Correct code, congratulation!", Toast.LENGTH_LONG).show();	   
					iPoN.ok();
				} else {
					Toast.makeText(activity, "Wrong code! Please check your cloud id (sl9).", Toast.LENGTH_LONG).show();	
					iPoN.cancel();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				iPoN.cancel();
				dialog.cancel();
			}
		});			
		builder.show();
	}

	/**
	 * The name clean-up here changes only a local copy, and only the empty-name check uses it; an
	 * empty name gives "Please, fill the name." once the email and age pass.
	 */
	public static String validate(final Activity activity, String input_nick, String input_email, int age) {
		String errorMessage = null;
		Log.d("STLOC-" + input_nick, input_nick.matches("[a-zA-Z]+") + " a " + input_nick.length());
		if    (input_nick.matches("[a-zA-Z]+") && input_nick.length() < 30  && input_nick.length() > 1) {
			
		} else {
			if (input_nick.length() <= 0)
				input_nick = "";
			if (input_nick.length() >= 30)
				input_nick = input_nick.substring(0, 29);
			input_nick = input_nick.replace("/", "-");
			input_nick = input_nick.replace("\\", "-");
			input_nick = input_nick.replace("&", "-");
			input_nick = input_nick.replace("'", "-");
			input_nick = input_nick.replace("\"", "-");
		}


		if (!Tools.isValidEmail(input_email)) {
			Log.d("STLOC-", "checkUserInfo - email not valid");
			errorMessage = activity.getResources()
					.getString(R.string.emailNotValid);
		} else if (age < 0 || age > 130) {
			Log.d("STLOC-", "checkUserInfo - age wrong");
			errorMessage = activity
					.getResources()
					.getString(
							R.string.age_required_to_assess_the_level_of_stress_);
		} else  if (input_nick.length() == 0) {
			Log.d("STLOC-", "checkUserInfo - name wrong");
			errorMessage = "Please, fill the name.";
		} 
		return errorMessage;
	}

	// /---------------------------------------------------------------------------------------
	// /-------- register part ------------------------------------------------------------
	// /---------------------------------------------------------------------------------------
	public static void registerEmail(final Activity activity, final IPostAction postAction) {
		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(activity);				    
		final String email = prefs2.getString("Email", "xxx");
		final boolean wasSend = prefs2.getBoolean(email, false);
		final Editor editor2 = prefs2.edit();
		Log.d("STLOC-INFO", "strResponse?? wasSend = " + wasSend + ", email = " + email);
		if ( !wasSend) {			
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(final Void... params) {
					// Resets the reply so that an exception before the response is read leaves ""
					// rather than an older reply.
					strResponse = "";
					try {
						Log.d("STLOC-INFO", "iiii strResponse = doInBackground");
						DefaultHttpClient httpClient = new DefaultHttpClient();
						InputStream ins;
						// The public key is read from the classpath resource and passed to
						// RSACipher with PKCS#1 padding and UTF-8 text.
						ins = this.getClass().getResourceAsStream("/public.key");

						try
						{
							//encrypt the email
							String code = RSACipher.encrypt(email, ins, "RSA/ECB/PKCS1Padding", "UTF-8", activity);
							//ask server to register the sl9 code
							String appname = activity.getResources().getString(R.string.app_name);
							Configuration config = activity.getResources().getConfiguration();
							Locale locale = config.locale;
							// The country code from the current locale (for example "US") is
							// appended unencoded and may be empty.
							String country = locale.getCountry();

							// The parameters travel in the query string of a POST with no body;
							// the package name and ciphertext are URL-encoded, but the version is
							// not.
							HttpPost httpPost = new HttpPost(URL + "&lang=" + country +"&appname=" + URLEncoder.encode(Global.strpackage, "UTF-8")+ "&apver=" + Global.version  + "&code=" + URLEncoder.encode(code, "UTF-8"));
							HttpResponse response = httpClient.execute(httpPost);
							HttpEntity resultEntity = response.getEntity();
							strResponse = EntityUtils.toString(resultEntity);
							Log.d("STLOC-INFO", "strResponse = " + strResponse);						
							if (resultEntity!= null) {
								HtmlHandler.sendEmptyMessage(0); //ok
							} else {
								HtmlHandler.sendEmptyMessage(1); //failed
							}
						}
						catch (GeneralSecurityException e)
						{
							Log.d("STLOC-INFO", "strResponse = " + e.getMessage());
							// Errors still send message 0, so the Handler runs with whatever
							// strResponse holds at that point.
							HtmlHandler.sendEmptyMessage(0); //error
							e.printStackTrace();
						}
					} catch (ClientProtocolException e) {
						Log.d("STLOC-INFO", "strResponse = " + e.getMessage());
						HtmlHandler.sendEmptyMessage(0); //error
						e.printStackTrace();
					} catch (IOException e) {
						Log.d("STLOC-INFO", "strResponse = " + e.getMessage());
						HtmlHandler.sendEmptyMessage(0); //error
						e.printStackTrace();
					}				
					return null;
				}

				// The Handler is made when the task object is built, so it uses the Looper of the
				// thread that called registerEmail; from the click listeners that is the main
				// thread, which lets the callbacks open dialogs and activities.
				Handler HtmlHandler = new Handler() {
					@Override
					public void handleMessage(final Message msg) {							
						if (postAction != null) {									
							// A reply containing "stress" counts as a failure and calls timeOut,
							// which both callers route to dialogTimeout.
							if (strResponse!=null && !strResponse.contains("stress")) {


								// Replies of 8 characters or fewer, including the empty value left
								// by an exception, call no callback.
								if (strResponse.length()>8) {


									// A leading digit means a new registration: the first nine
									// characters become sl9, and the email flag is committed
									// before ok.
									if ((strResponse.charAt(0)>='0') && (strResponse.charAt(0) <='9')) { 
										String sl9 = strResponse.substring(0,9);
										editor2.putString("sl9", sl9);
										if (wasSend==false) {
											editor2.putBoolean(email, true);																
										}
										editor2.commit();								
										postAction.ok();

									} else { //existing email
										editor2.putString("sl9", "x");
										postAction.existingEmail(strResponse.substring(1,10));
									}
								}
							} else { //fail									    	 
								postAction.timeOut(postAction);
							}
						}


						Log.d("STLOC-INFO", "xxxxx - strResponse = doInBackground " + strResponse.replace('\n', ';'));
					}
				};

			}.execute(new Void[] {});  				


		} else {
			if (postAction!=null) {
				postAction.ok();
			}
		}
	}

}

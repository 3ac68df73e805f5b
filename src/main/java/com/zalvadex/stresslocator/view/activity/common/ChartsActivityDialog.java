/*
 * Attaches click handlers to the info buttons of a host activity's charts screen, and each handler
 * opens a popup dialog with explanatory text and an image. The constructor loads default
 * preferences and then calls refresh, which stores the host in both `activity` and the static
 * `context`; every dialog is built on that stored context, so no dialog can open before refresh
 * has run. Most buttons are looked up by id and null-checked because the current layout may not
 * contain them. Three more buttons are looked up only in expert view mode.
 * showOximeterDisconnected is public and, on exit, sends a back press to the host.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.experts.ChartsActivityExperts;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;

public class ChartsActivityDialog extends Activity{
	
	/**
	 * Host activity set by refresh; the shop button starts its browser intent from it and the
	 * disconnect dialog casts it for back navigation.
	 */
	private Activity activity;
	private SharedPreferences prefs;
	/**
	 * Static, so it is shared by every instance: the most recent refresh on any instance decides
	 * which window all dialogs attach to.
	 */
	private static Context context;
	
	private Button physicalStressButton;
	
	private Button concentrationIndexButton;
	private Button relaxationIndexButton;
	
	private Button concentrationIndexButtonExercise;
	private Button relaxationIndexButtonExercise;
	
	private ImageButton plethysmogramButton;
	
	private Button ansButton;
	
	private ImageButton hrvButton;
	private ImageButton psdButton;
	private ImageButton pulseButton;
	
	
	/**
	 * Passing false to setDefaultValues applies the XML defaults only if they were never applied
	 * before, so values the user already set are kept; prefs is read again in refresh.
	 */
	public ChartsActivityDialog(Activity _activity){
		PreferenceManager.setDefaultValues(_activity, R.xml.preferences, false);   
		prefs = PreferenceManager.getDefaultSharedPreferences(_activity);
		
		
		prefs.edit();
		
		// Must run here because it sets context and activity, which every click handler depends
		// on.
		refresh(_activity);
	}
	
	
	
	/**
	 * A resource id of 0 for text, extra text or image leaves the layout's own content in place;
	 * for example, the Physical Index button passes 0 for the extra text. The extra text, shop
	 * button and advertisement start hidden, and More reveals all three and hides itself, so the
	 * reveal is one-way for the life of the dialog.
	 */
	private void showCustomDialog( String title, int itext, int more_itext, int iimage ){
		final Dialog dialog = new Dialog(context, R.style.popup_theme);
		dialog.setContentView(R.layout.charts_dialog_universal);
		dialog.setTitle( title );
		
		TextView text = (TextView)dialog.findViewById(R.id.textDownload);
		if (itext != 0){
			text.setText( itext );
		}
		
		final TextView more_text = (TextView)dialog.findViewById(R.id.more_text);
		if (more_itext != 0){
			more_text.setText( more_itext );
		}
		// Hidden even when more_itext set it; only the More button shows it.
		more_text.setVisibility(View.GONE);
		
		text.setTextColor(Color.WHITE);
		ImageView image = (ImageView)dialog.findViewById(R.id.image);
		if (iimage != 0){
			image.setImageResource( iimage );
		}
		Button buttonOK = (Button)dialog.findViewById(R.id.DialogButtonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		final Button buttonEshop = (Button)dialog.findViewById(R.id.DialogButtonEshop);
		buttonEshop.setVisibility(View.GONE);
		buttonEshop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the address in whatever app handles ACTION_VIEW, then closes the dialog.
				String url = "http://www.eshop.example/shop/home/10-stresslocator-oxi.html";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				activity.startActivity(i);
				dialog.dismiss();
			}
		});
		
		final TextView advertisement_text = (TextView)dialog.findViewById(R.id.text_advertisement);
		advertisement_text.setText(R.string.advertisement);
		advertisement_text.setVisibility(View.GONE);
		
		
		// Captured as final so its own listener can hide it after revealing the hidden views.
		final Button buttonMore = (Button)dialog.findViewById(R.id.DialogButtonMore);
		buttonMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				buttonEshop.setVisibility(View.VISIBLE);
				more_text.setVisibility(View.VISIBLE);
				advertisement_text.setVisibility(View.VISIBLE);
				buttonMore.setVisibility(View.GONE);
			}
		});
		dialog.show();
	}

	
	/**
	 * Same reveal pattern as showCustomDialog, but with a fixed layout and title and no extra text
	 * to show.
	 */
	private void showAnsDialog( ){
		final Dialog dialog = new Dialog(context, R.style.popup_theme);
		dialog.setContentView(R.layout.charts_dialog_ans_info);
		dialog.setTitle( "ANS balance" );
		
		Button buttonOK = (Button)dialog.findViewById(R.id.DialogButtonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		final Button buttonEshop = (Button)dialog.findViewById(R.id.DialogButtonEshop);
		buttonEshop.setVisibility(View.GONE);
		buttonEshop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.eshop.example/shop/home/10-stresslocator-oxi.html";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				activity.startActivity(i);
				dialog.dismiss();
			}
		});
		
		final TextView advertisement_text = (TextView)dialog.findViewById(R.id.text_advertisement);
		advertisement_text.setText(R.string.advertisement);
		advertisement_text.setVisibility(View.GONE);
		
		
		final Button buttonMore = (Button)dialog.findViewById(R.id.DialogButtonMore);
		buttonMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				buttonEshop.setVisibility(View.VISIBLE);
				advertisement_text.setVisibility(View.VISIBLE);
				buttonMore.setVisibility(View.GONE);
			}
		});
		dialog.show();
	}

	
	/**
	 * Uses the default dialog theme, not popup_theme. OK only closes the dialog, while EXIT also
	 * leaves the screen.
	 */
	public void showOximeterDisconnected() {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.charts_dialog_oxi_disconnected);
		dialog.setTitle("Warning");
		
		Button buttonEXIT = (Button)dialog.findViewById(R.id.DialogButtonEXIT);
		buttonEXIT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The host passed to refresh must be a ChartsActivityExperts, or this cast throws
				// ClassCastException when EXIT is pressed.
				ChartsActivityExperts chartsActivity = (ChartsActivityExperts)activity;	
				chartsActivity.onBackPressed();
			}
		});
		
		Button buttonOK = (Button)dialog.findViewById(R.id.DialogButtonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Can be called again after the layout changes; it rebinds to the new activity, looks the
	 * buttons up again and replaces their listeners.
	 */
	public  void refresh(Activity _activity){
		
		activity = _activity;		
		SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences( activity );
		// The view-details setting read here decides below whether the expert-only buttons are
		// wired.
		SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
		
		context = _activity;
		
		 physicalStressButton = (Button)activity.findViewById(R.id.ButtonInfoPhysicalStress);
		 
		 concentrationIndexButton = (Button)activity.findViewById(R.id.ButtonInfoConcentrationIndex);
		 relaxationIndexButton = (Button)activity.findViewById(R.id.ButtonInfoRelaxationIndex);
		 
		 concentrationIndexButtonExercise = (Button)activity.findViewById(R.id.ButtonInfoConcentrationIndexExercise);
		 relaxationIndexButtonExercise = (Button)activity.findViewById(R.id.ButtonInfoRelaxationIndexExercise);
		 
		 plethysmogramButton = (ImageButton)activity.findViewById(R.id.imageButtonInfoPleth);
		 
		 ansButton = (Button)activity.findViewById(R.id.ButtonInfoAns);
		 
		 if ( !prefs.getBoolean("skip_first_info", false) ){
		 }
		 
		 // A layout without this button gives null from findViewById, and the listener is then
		 // skipped.
		 if ( physicalStressButton != null )
		 physicalStressButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomDialog("Physical Index", R.string.physical_stress_info, 0, R.drawable.physical_stress);
				}
			});
		 
		 // One listener serves both the normal and the exercise relaxation buttons, so both open
		 // the same dialog.
		 View.OnClickListener onClickListenerRelax = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomDialog("Relaxation Index", R.string.relaxation_index, R.string.relaxation_index_info, R.drawable.rel_index);
				}
			};
		 
		 if ( relaxationIndexButton != null )
		 relaxationIndexButton.setOnClickListener(onClickListenerRelax);
		 
		 if ( relaxationIndexButtonExercise != null )
		 relaxationIndexButtonExercise.setOnClickListener(onClickListenerRelax); 
		 
		 
		 
		 // Shared in the same way by both concentration buttons.
		 View.OnClickListener onClickListenerConcentration = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomDialog("Concentration Index", R.string.concentration_index, R.string.concentration_index_info, R.drawable.con_index);
				}
			};

		 if ( concentrationIndexButton != null )
		 concentrationIndexButton.setOnClickListener(onClickListenerConcentration);
		 
		 if ( concentrationIndexButtonExercise != null )
		 concentrationIndexButtonExercise.setOnClickListener(onClickListenerConcentration);
		 
		 
			
		 if ( plethysmogramButton != null )
		 plethysmogramButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomDialog( "Plethysmogram", R.string.plethysmogram, R.string.plethysmogram_info, R.drawable.plethysmogram );
				}
			});
		 
		 if ( ansButton != null )
		 ansButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 showAnsDialog();
				}
			});
		 
		 // In expert mode these three lookups are not null-checked, so an expert layout must
		 // contain all three ids or setOnClickListener throws NullPointerException.
		 if (settings.getViewDetails() == Settings.ViewDetails.EXPERT){
			 hrvButton = (ImageButton)activity.findViewById(R.id.ImageButtoninfoHrv);
			 psdButton = (ImageButton)activity.findViewById(R.id.ImageButtonInfoPsd);
			 pulseButton = (ImageButton)activity.findViewById(R.id.ImageButtoninfoPulse);
			 
			pulseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomDialog("Pulse chart", R.string.pulse_chart_info, 0, R.drawable.pulsechart );
				}
			});
			
			hrvButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomDialog("Hrv chart", R.string.hrv_chart_info, 0, R.drawable.hrvchart );
				}
			});
			
			psdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCustomDialog("Power spectral density",R.string.psd_chart_info, 0, R.drawable.psdchart);
				}
			});
		 }
		
	}
}

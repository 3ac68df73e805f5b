/*
 * Shows the three scores of the AnswerService passed in, each as text out of 42 and as a progress
 * bar. It also appends a row with a timestamp and the scores to a semicolon-separated history file
 * on external storage. The file sits in a folder named from Global.getAppDirectoryName and
 * Settings.getNAME(), and gets a header row when it is first created. A share button captures the
 * result layout as a PNG and offers it to other apps through snapAndShare.
 */
package com.zalvadex.stresslocator.view.activity.daas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ResultActivity extends Activity {

	TextView depression,anxiety,stress;
	ProgressBar depressionBar,anxietyBar,stressBar;
	Button share;
	private AnswerService service;
	private String gap=" ";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		initView();
		service= initService(getIntent(), savedInstanceState);
		
		// Without a service nothing is shown or written, but the share button is still set up.
		if(service!=null){
			// Each score is seven answers of 0 to 3, doubled, hence the fixed maximum of 42.
			depression.setText(getString(R.string.score) + gap + String.valueOf(service.depression()) + gap +getString(R.string.of) +gap+  " 42");
			anxiety.setText(getString(R.string.score) + gap + String.valueOf(service.anxiety()) + gap+ getString(R.string.of) +gap+  " 42");
			stress.setText(getString(R.string.score) + gap + String.valueOf(service.stress()) + gap+ getString(R.string.of) +gap+  " 42");
			depressionBar.setProgress(service.depression());
			anxietyBar.setProgress(service.anxiety());
			stressBar.setProgress(service.stress());
                        try {
				File dir = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "/"
						+ Global.getAppDirectoryName(this) +"/"+ Settings.getNAME());
				dir.mkdirs();
				String fName = getText(
						R.string.filename_history_dass).toString();
				String resultFilename = Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ "/"
						+ Global.getAppDirectoryName(this) + "/"+Settings.getNAME()+"/" + fName;
				File fileResult = new File(resultFilename);
				// Existence is checked before FileWriter opens the file, because opening in append
				// mode creates it; checking afterwards would always skip the header.
				boolean isExists = fileResult.exists();
				BufferedWriter bw = new BufferedWriter(
						new FileWriter(resultFilename, true));
                        
				if (isExists) {
					// lets append
				} else {
					bw.write("Time;Depression (0-42);Anxiety (0-42);Stress (0-42)");
				}
				Date today = Calendar.getInstance().getTime();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String time = formatter.format(today);
				// Each row begins with a newline, so the header needs none of its own.
				bw.write("\n"+time +";"+service.depression()+";"+service.anxiety()+";"+service.stress());
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		share = (Button) findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				snapAndShare(ResultActivity.this);
			}
		});
	}

	private void initView() {
		depression = (TextView) findViewById(R.id.depression);
        anxiety = (TextView) findViewById(R.id.anxiety);
        stress = (TextView) findViewById(R.id.stress);
        depressionBar = (ProgressBar) findViewById(R.id.depressionBar);
        anxietyBar = (ProgressBar) findViewById(R.id.anxietyBar);
        stressBar = (ProgressBar) findViewById(R.id.stressBar);
	}
		
	/**
	 * The intent extra is tried first; the bundle is read only when the intent is null, and null
	 * is returned when neither is given.
	 */
	public AnswerService initService(Intent intent, Bundle bundle) {
		if(intent!=null)
			return ((AnswerService) intent.getSerializableExtra("service"));
		else if(bundle!=null)
			return ((AnswerService) bundle.getSerializable("service"));
		return null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("service", service);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Saves a PNG of the result view to internal storage, writes it into a new MediaStore entry and
	 * opens a share chooser. It returns false if any step throws.
	 */
	public static boolean snapAndShare(Activity a){
        View view = a.findViewById(R.id.activity_result);
        // The drawing cache must be on for getDrawingCache to return the rendered view; it is
        // switched off again only on the success path.
        view.setDrawingCacheEnabled(true);
        Bitmap b = view.getDrawingCache();
        File dir = new File(a.getFilesDir() + "/StressLocator/Screen");
        dir.mkdirs();
        String filesDir = a.getFilesDir().toString();
        File myPath = new File(filesDir,"/StressLocator/Screen/StressLocatorResult.png");
        try {
            // This internal copy is overwritten on each share; the chooser is given the MediaStore
            // copy.
            FileOutputStream fos = new FileOutputStream(myPath);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The picture is written into a new MediaStore entry so that the content Uri in
            // EXTRA_STREAM can be read by other apps.
            Uri uri=a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
            OutputStream os = a.getContentResolver().openOutputStream(uri);
            // The same bitmap is compressed a second time, into the new MediaStore entry.
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();

            // The chooser lets the user pick which app receives the PNG.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            view.setDrawingCacheEnabled(false);
            a.startActivity(Intent.createChooser(shareIntent, "Send options"));
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

}

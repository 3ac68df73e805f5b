/*
 * Shows a contest page. It first displays a bundled HTML string, then asks the server for the page
 * in a background task and renders the reply in place of that string. The request is a POST to the
 * contest URL with the global GUID and a package name, and the reply body is handed to the UI
 * thread through HtmlHandler. The activity also inflates its own options menu and passes sharing
 * on to Tools.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ContestActivity extends Activity {
    private TextView html;
    /**
     * Ends with "guid=", so the GUID is appended directly and further parameters follow with "&".
     */
    private static final String URL=Global.domain+"/maps/contest?guid=";
    private String page;



    /**
     * The handler is created on the main thread with the no-argument constructor, so handleMessage
     * runs there and may change the TextView.
     */
    Handler HtmlHandler = new Handler() {
        public void handleMessage(Message msg) {
            // page is set in the background before the message is sent, so it holds the server's
            // reply here.
            html.setText(Html.fromHtml(page));

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest);
        html = (TextView) findViewById(R.id.html_text);
        // This local HTML stays on screen until the server's page replaces it, and remains if the
        // request fails.
        html.setText(Html.fromHtml(getString(R.string.html)));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost ;

                    SLSettingsModel settings = SLSettingsModel.getInstance(prefs);

                    // In the GAME view the request uses a fixed package name instead of
                    // Global.strpackage.
                    if (settings.getViewDetails() == Settings.ViewDetails.GAME){
                        httpPost = new HttpPost(URL+ Global.GUID+"&strpackage=com.zalvadex.safeastronauts");
                    } else {
                        httpPost = new HttpPost(URL+ Global.GUID+"&strpackage="+Global.strpackage);
                    }


                    HttpResponse response = httpclient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    // Without a body, no message is sent and the local HTML stays.
                    if (entity != null) {
                        page = EntityUtils.toString(entity);
                        HtmlHandler.sendEmptyMessage(0);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contest, menu);
        return true;
    }

    /**
     * Passes this activity and the given view to Tools.shareResult.
     */
    public void shareResult(View vs){
        Tools.shareResult(this,vs);
    }


}

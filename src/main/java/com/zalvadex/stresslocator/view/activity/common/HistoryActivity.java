/*
 * Shows a history page: a bundled HTML string fills the text view first, then a background task
 * posts to the server's history address with Global.GUID and a package name. When the reply has a
 * body, it is stored in page and a handler renders it as HTML on the main thread. When settings
 * select the game view, a fixed alternate package name replaces the app's own.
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

public class HistoryActivity extends Activity
{
    /**
     * Only the prefix; doInBackground appends the GUID directly after "guid=" and then the
     * strpackage parameter.
     */
    private static final String URL = Global.domain + "/maps/history?guid=";

    private TextView html;
    private String page;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        html = (TextView) findViewById(R.id.html_text_history);
        // The bundled HTML stays on screen if the request fails or the reply has no body.
        html.setText(Html.fromHtml(getString(R.string.html)));


        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... unused)
            {
                // The request runs in doInBackground because Android does not allow network calls
                // on the main thread.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    final SLSettingsModel settings = SLSettingsModel.getInstance(prefs);
                    String strpackage = Global.strpackage;
                    if (settings.getViewDetails() == Settings.ViewDetails.GAME)
                       strpackage = "com.zalvadex.safeastronauts";
                    HttpPost httpPost = new HttpPost(URL + Global.GUID + "&strpackage=" + strpackage);
                    HttpResponse response = httpClient.execute(httpPost);

                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        page = EntityUtils.toString(entity);
                        // page is written before the message is sent, so the handler always reads
                        // the finished body.
                        HtmlHandler.sendEmptyMessage(0);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Created while the activity is constructed, it runs on the main thread, where the text view
     * may be updated.
     */
    Handler HtmlHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            html.setText(Html.fromHtml(page));

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.contest, menu);
        return true;
    }

    public void shareResult(View vs)
    {
        Tools.shareResultHistory(this, vs);
    }
}

/*
 * Fills the two text views of about_activity: the name comes from app_name, and the version line
 * formats the about_version string with Global.strversion.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, Global.strversion));
    }
}

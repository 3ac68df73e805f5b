/*
 * Holds the state shared by the intro slide panels and turns the stored view mode into the next
 * screen to open. startIntent opens a fixed activity class for the BASIC, EXPERT, ZEN and
 * MEDITATION modes. For GAME and the three GLG modes it maps the stored "program" preference
 * through getIntent. Subclasses assign activity and pfs in their constructors, before any click
 * can reach startIntent.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zalvadex.stresslocator.view.activity.experts.ChartsActivityExperts;
import com.zalvadex.stresslocator.view.activity.game.ChartsActivityRelax;
import com.zalvadex.stresslocator.view.activity.game.LevelActivityGame;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorhrv.model.Settings;

class PanelProgramSlideCommon {

    /**
     * Package-private so the slide subclasses assign them directly. pfs must be set before
     * startIntent, because its GAME and GLG branches read it.
     */
    Activity activity;
    SharedPreferences pfs;
    PanelSwitcher basicPanelSwitcher;


    void startIntent(SLSettingsModel settings) {
        // If the view mode matches none of the listed values, nothing is started and the click has
        // no effect.
        if (settings.getViewDetails() == Settings.ViewDetails.GAME) {
            // A missing program key falls back to "measurement", which getIntent sends to its
            // final action-name branch.
            String strActivity = pfs.getString("program", "measurement");
            Intent intent = getIntent(strActivity, activity);
            activity.startActivity(intent);
        } else {
            if (settings.getViewDetails() == Settings.ViewDetails.BASIC) {
                Intent intent = new Intent(activity, ChartsActivityBasic.class);
                activity.startActivity(intent);
            } else if (settings.getViewDetails() == Settings.ViewDetails.EXPERT) {
                Intent intent = new Intent(activity, ChartsActivityExperts.class);
                activity.startActivity(intent);
            } else if (settings.getViewDetails() == Settings.ViewDetails.ZEN) {
                Log.d("STLOC-", "ZEN");
                Intent intent = new Intent(activity, ChartsActivityZen.class);
                activity.startActivity(intent);
            } else if (settings.getViewDetails() == Settings.ViewDetails.MEDITATION) {
                Log.d("STLOC-", "MEDITATION");
                Intent intent = new Intent(activity, ChartsActivityRelax.class);
                activity.startActivity(intent);
            } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_HA) {
                Log.d("STLOC-", "GLG_HA");
                String strActivity = pfs.getString("program", "measurement");
                Intent intent = getIntent(strActivity, activity);
                activity.startActivity(intent);
            } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RFT) {
                Log.d("STLOC-", "GLG_RFT");
                String strActivity = pfs.getString("program", "measurement");
                Intent intent = getIntent(strActivity, activity);
                activity.startActivity(intent);
            } else if (settings.getViewDetails() == Settings.ViewDetails.GLG_RT) {
                Log.d("STLOC-", "GLG_RT");
                String strActivity = pfs.getString("program", "measurement");
                Intent intent = getIntent(strActivity, activity);
                activity.startActivity(intent);
            }
        }
    }

    @NonNull
    public static Intent getIntent(String strActivity, Activity mactivity) {
        Intent intent;
        // The three game names share one level screen. "glg_ha" goes to one action name and
        // "glg_rt"/"glg_rft" to another. Any other name, including the "measurement" default,
        // falls through to the last branch.
        if (strActivity.equals("safetheastronauts") || strActivity.equals("game") || strActivity.equals("hrvdron")) {
            Log.d("STLOC-glg", "1 = " + strActivity);
            intent = new Intent(mactivity, LevelActivityGame.class);
        } else if (strActivity.equals("glg_ha")) {
            Log.d("STLOC-glg", "2 = " + strActivity);
            // Implicit intents by action name are resolved by Android to whichever installed
            // component declares that action. If none does, startActivity throws
            // ActivityNotFoundException.
            intent = new Intent("com.zalvadex.stresslocatorglg.view.activity.ChartsActivityGLG");
        } else if (strActivity.equals("glg_rt") || strActivity.equals("glg_rft")) {
            Log.d("STLOC-glg", "3 = " + strActivity);
            intent = new Intent("com.zalvadex.stresslocatorglg.view.activity.ChartsActivityGLGExperts");
        } else {
            Log.d("STLOC-glg", "4 = " + strActivity);
            intent = new Intent("com.parrot.rollingspiderpiloting.MainActivity");
        }
        return intent;
    }

    /**
     * Base versions only replace the stored references. The slide subclasses override them.
     */
    public void setBasicPanelSwitcher(PanelSwitcher basicPanelSwitcher) {
        this.basicPanelSwitcher = basicPanelSwitcher;
    }

    public void setChartsActivityBasic(ChartsActivitySlides chartsActivityBasic) {
        this.activity = chartsActivityBasic;
    }
}

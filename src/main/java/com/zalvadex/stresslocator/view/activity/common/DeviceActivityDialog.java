/*
 * Static helpers that show a dialog offering a Bluetooth oximeter and open the shop page in a
 * browser.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;

public class DeviceActivityDialog {
    public static void buyOximeter(final Activity activity) {
        // The OK button only closes the dialog; the shop button opens the shop and then closes it.
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.charts_dialog_buyoxi);
        dialog.setTitle("Buy bluetooth oximeter");
        Button dialogButton = (Button) dialog.findViewById(R.id.DialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        Button eshopButton = (Button) dialog.findViewById(R.id.DialogButtonEshop);
        eshopButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The browser intent is started before the dialog is dismissed.
                buyItent(activity);
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    public static void buyItent(Activity activity) {
        String url = activity.getString(R.string.shop_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Appends the app's package name as the strpackage query parameter to the shop URL from
        // resources, and hands it to any app that can view it.
        i.setData(Uri.parse(url + "?strpackage=" + Global.strpackage));
        activity.startActivity(i);
    }

    public static void howPairDeviceDialog(Activity activity) {

    }
}

package com.zalvadex.stresslocatorcommon.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalvadex.stresslocatorhrv.model.IOxiData;

public class Tools {
    public static void sendRRData(IOxiData oxiData, Activity context) {
        // A null oxiData, or zero RR lines, does nothing.
        if (oxiData !=null) {
            Log.d("STLOC-RR", "sendRRData - oxiData.rrLines = " + oxiData.getRRLines());
            if (oxiData != null && oxiData.getRRLines() != 0) {
                // The count is reset before sharing, so a second call without new lines sends
                // nothing.
                oxiData.setRRLines(0);
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.MIME_TYPE, "text/plain");
                // Registers the RR log file path in the external images store so a content Uri can
                // be attached.
                values.put(MediaStore.MediaColumns.DATA, oxiData.getRRLogFilename());

                Uri u = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String subject = "StressLocator - RR intervals";
                String message = "Please add your comment here: ";

                // message/rfc822 makes the chooser offer mail clients.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_STREAM, u);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                context.startActivity(Intent.createChooser(sendIntent, "Send options"));
            }
        }
    }
}

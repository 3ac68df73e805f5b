/*
 * Shares the RR-interval log of an IOxiData by email. If the data reports RR lines, its counter is
 * reset and its log file is copied into a new external MediaStore entry. A chooser then opens for
 * a message/rfc822 send intent with that entry attached.
 */
package com.zalvadex.stresslocatorcommon.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalvadex.stresslocatorhrv.model.IOxiData;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Tools {
    public static void sendRRData(IOxiData oxiData, Activity context) {
        if (oxiData !=null) {
            Log.d("STLOC-RR", "sendRRData - oxiData.rrLines = " + oxiData.getRRLines());
            // Nothing happens when oxiData is null or reports zero RR lines.
            if (oxiData != null && oxiData.getRRLines() != 0) {
                // The counter is zeroed before the copy, so a later call sends again only once the
                // count is non-zero.
                oxiData.setRRLines(0);
                ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.MIME_TYPE, "text/plain");
                // The RR log file is copied into a new entry of the external files store so a
                // content Uri can be attached.
                Uri u = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                // If the copy fails, the error is only logged and the chooser still opens with the
                // new entry's Uri.
                try {
                    InputStream in = new FileInputStream(oxiData.getRRLogFilename());
                    OutputStream out = context.getContentResolver().openOutputStream(u);
                    IOUtils.copy(in, out);
                    in.close();
                    out.close();
                } catch (IOException e) {
                    Log.e("STLOC-RR", "sendRRData - ", e);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                String subject = "StressLocator - RR intervals";
                String message = "Please add your comment here: ";

                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_STREAM, u);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                context.startActivity(Intent.createChooser(sendIntent, "Send options"));
            }
        }
    }
}

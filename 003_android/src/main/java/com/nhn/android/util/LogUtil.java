/*
 * Static helpers for formatting dates, appending a message to a dated log file on external
 * storage, reading a whole stream into a string, and sleeping. Each I/O or sleep helper catches
 * its checked exception and prints the stack trace instead of throwing, so callers get no failure
 * signal.
 */
package com.nhn.android.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogUtil {

    public static String formatDate(long date, String format) {
        // A new formatter is built on each call, so no formatter instance is shared between calls;
        // it uses the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(date));
    }

    // Appends the message to a per-day log file on external storage; the first argument is not used.
    public static void appendLog(String type, String message) {
        String state = Environment.getExternalStorageState();
        // When external storage is not mounted, the message is dropped without any error.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        // Only month and day go into the file name, so every call on the same calendar day writes
        // to one file per device model.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        String dateStr = sdf.format(cal.getTime());

        String msg = String.format("%s\n", message);

        FileWriter fw = null;
        try {
            // The true flag opens in append mode, so each call adds one line to that day's file
            // instead of replacing it.
            fw = new FileWriter(
                    (Environment.getExternalStorageDirectory().getAbsolutePath() + "/log_location_"
                            + Build.MODEL + "_" + dateStr + ".txt"), true);
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.write(msg);
                bw.flush();
            } finally {
                bw.close();
                fw.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public static String readAll(InputStream is) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine strips line terminators, so lines are joined with no separator; on an
            // IOException the text read so far is returned.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void sleep(long milli) {
        try {
            // An interrupt ends the sleep early and is only printed, not passed on.
            Thread.sleep(milli);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

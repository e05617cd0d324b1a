/*
 * Static helpers for date formatting, appending debug lines to a file on external storage, reading
 * a whole stream into a string and sleeping. The private constructor throws, so the class is never
 * instantiated, even through reflection.
 */
package com.nhn.android.maps.opt;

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

public class SystemUtils {

    private SystemUtils() {
        throw new AssertionError();
    }

    /**
     * Uses the device's default locale for names in the pattern. A malformed pattern makes
     * SimpleDateFormat throw IllegalArgumentException.
     */
    public static String formatDate(long time, String pattern) {
        SimpleDateFormat simpledateformat = new SimpleDateFormat(pattern);

        return simpledateformat.format(new Date(time));
    }

    /**
     * Appends msg plus a newline to a file in the external storage root named after the device
     * model and the month-day. One file collects a day's lines, and the same day in different
     * years shares a file. Returns silently when storage is not mounted, and write failures are
     * printed and dropped.
     */
    public static void appendLog(String tag, String msg) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }

        SimpleDateFormat simpledateformat = new SimpleDateFormat("MM-dd");
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        String dateString = simpledateformat.format(date);

        String strDate = String.format("%s\n", msg);

        try {
            String fileName = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/log_location_" +
                    Build.MODEL + "_" + dateString + ".txt";

            FileWriter fw = new FileWriter(fileName, true);
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.write(strDate);
                bw.flush();
            } finally {
                bw.close();
                fw.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the lines with their line breaks removed, using the platform default charset. An
     * IOException ends reading and returns what was read so far. The stream is not closed here.
     */
    public static String readStream(InputStream stream) {

        BufferedReader buffer = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * An interruption ends the sleep early and is only printed; the thread's interrupt status
     * stays cleared.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

package com.jaltato.huodicar.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app's log file, log/app.log in the app's files folder, that LogUtils.writeLog appends to. */
public class AppLogger {

    private static File logFile;

    public static void init(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "log");
        if (dir.isDirectory() || dir.mkdirs()) logFile = new File(dir, "app.log");
    }

    static synchronized void append(String line) {
        if (logFile == null) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            LogUtils.error("AppLogger " + e.getMessage());
        }
    }
}

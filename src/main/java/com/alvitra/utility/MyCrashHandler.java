/*
 * Installs itself as the process-wide default uncaught exception handler. On a crash it reports
 * the stack trace to the server, appends it to a local file and kills the process. instance()
 * lazily creates the single shared handler, and init() must be called once to register it.
 * uncaughtException hands the work to a new background thread, then waits three seconds on the
 * crashing thread before terminating, so the report, the file write and the toast get only that
 * long to finish.
 */
package com.alvitra.utility;

import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvitra.MyApplication;
import com.alvitra.http.KKHIOAgent;
import com.alvitra.http.KKHVolleyClient;
import com.alvitra.log.ClientLog;
import com.alvitra.log.LogWrapper;
import com.alvitra.model.DoctorProfile;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static MyCrashHandler crashHandler;
    private ObjectMapper objectMapper;
    /**
     * A single log item, overwritten by every report.
     */
    private ClientLog.LogBodyItem item;
    private MyCrashHandler() {
        objectMapper = new ObjectMapper();
        item = new ClientLog.LogBodyItem();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        boolean handled = handleException(ex);
        if (handled && crashHandler != null) {//如果处理了异常
            try {
                // A fixed 3000 ms wait; nothing joins the background thread, so work not finished
                // by then is lost when the process is killed.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                LogWrapper.getInstance().e(e);
            }
            MyApplication.getInstance().onTerminate();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(final Throwable ex) {
        // Returns false only for a null throwable, and in that case uncaughtException does not
        // kill the process. Otherwise it returns true at once, without waiting for the thread it
        // starts.
        if (ex == null)
            return false;
        //使用Toast提示即将退出，并上报和保存异常信息
        new Thread() {
            @Override
            public void run() {

                // Looper.prepare here and Looper.loop at the end give this thread a message queue
                // so the toast can be shown from it. loop() does not return, so the thread stays
                // alive until the process dies.
                Looper.prepare();
                ToastUtil.showShort("程序出现异常，即将退出～");
                try {
                    sendClientLogs(ex);
                    FileOutputStream fos;
                    // Opened with append set to true, so each crash adds a block: a separator line
                    // carrying the current date, then the stack trace.
                    fos = FileUtil.openFileOutputStream("crash_log.txt", true);

                    PrintStream ps = new PrintStream(fos, false, "UTF-8");
                    String cutLine = "========================" + new Date() + "========================";
                    ps.write(cutLine.getBytes(Charset.forName("UTF-8")));
                    ex.printStackTrace(ps);
                    ps.flush();
                    ps.close();

                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Looper.loop();
            }
        }.start();
        return true;
    }

    public void init() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static MyCrashHandler instance() {
        if (crashHandler == null)
            crashHandler = new MyCrashHandler();
        return crashHandler;
    }

    private void sendClientLogs(Throwable ex) {
        List<ClientLog.LogBodyItem> logs = new ArrayList<ClientLog.LogBodyItem>();
        // Sends a one-item list with level "error", the stack text, the current timestamp and
        // DoctorProfile.getPK() as userId.
        item.loglvl = "error";
        item.err = StringUtil.getStackMsg(ex);
        item.location = "";
        item.msg = "";
        item.ts = DateTimeUtil.getNowTS();
        item.userId = DoctorProfile.getPK();
        logs.add(item);

        postClientLogs(logs);
    }

    private void postClientLogs(List<ClientLog.LogBodyItem> logs) {
        ClientLog log = new ClientLog();
        log.os_ver = MyApplication.getInstance().osVersion;
        log.device = MyApplication.getInstance().deviceid;
        log.app_ver = MyApplication.getInstance().version;
        log.logs = logs;
        String jsonObj = "";
        try {
            // If serialization fails, the empty string is posted as the "log" parameter.
            jsonObj = objectMapper.writeValueAsString(log);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        KKHVolleyClient.newConnection("applog/doc/android/")
                .addParameter("log", jsonObj).doPost(new KKHIOAgent() {

            // The server's response is ignored.
            @Override
            public void success(JSONObject response) {

            }
        });
    }
}

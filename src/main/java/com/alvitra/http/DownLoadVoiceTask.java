/*
 * Downloads a voice file on an AsyncTask background thread into local storage, naming it from its
 * URL, unless that file already exists. A failed download triggers one POST to refreshpicurl/, and
 * the URL in the reply is downloaded on a new thread without a further refresh. Callers start it
 * through run(), which executes the task.
 */
package com.alvitra.http;

import android.os.AsyncTask;

import com.alvitra.utility.FileUtil;
import com.alvitra.utility.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class DownLoadVoiceTask extends AsyncTask<Void, Void, Void> {

    private final String mUrl;

    public DownLoadVoiceTask(String url) {
        mUrl = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!StringUtil.isNotBlank(mUrl) || mUrl.startsWith(BaseVolleyClient.HTTP)) {
            try {
                URL url = new URL(mUrl);

                if (url != null) {
                    String fileName = FileUtil.getAudioFileName(url);
                    File file = new File(FileUtil.getLocalFilePath(fileName));

                    // A cached file is never fetched again, so a stale file stays until removed.
                    if (!file.exists()) {
                        // A thrown exception counts as a failed download, so it also requests a
                        // fresh URL.
                        boolean isReload;
                        try {
                            isReload = getFromNetwork(url);
                        } catch (Exception e) {
                            isReload = true;
                        }

                        if (isReload) {
                            postRefreshUrl();
                        }

                    }
                }

            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Returns true only when an exception occurs; a non-200 status writes nothing and returns
     * false, so it triggers no refresh.
     */
    private boolean getFromNetwork(URL url) {
        boolean isReload = false;

        try {
            String fileName = FileUtil.getAudioFileName(url);
            HttpURLConnection connection = BaseVolleyClient.createConnection(url);
            int status = connection.getResponseCode();

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    InputStream inputStream = connection.getInputStream();
                    // Bytes go to a .part file that is renamed only after a full copy, so an
                    // interrupted download never leaves a file under the final name that the
                    // exists check would take as complete.
                    FileOutputStream output = FileUtil.openFileOutputStream(fileName + ".part", false);
                    byte[] buff = new byte[1024];
                    int read;

                    while ((read = inputStream.read(buff)) > 0) {
                        output.write(buff, 0, read);
                    }

                    output.flush();
                    output.close();
                    new File(FileUtil.getLocalFilePath(fileName + ".part"))
                            .renameTo(new File(FileUtil.getLocalFilePath(fileName)));
                    break;
            }
        } catch (Exception e) {
            isReload = true;
        }

        return isReload;
    }

    private void postRefreshUrl() {
        KKHVolleyClient.newConnection("refreshpicurl/").addParameter("url", this.mUrl).doPost(new KKHIOAgent() {
            @Override
            public void success(JSONObject obj) {
                // The fresh address sits as url inside the url object of the reply.
                JSONObject jsonObject = obj.optJSONObject("url");
                final String urlPath = jsonObject.optString("url");
                URL url = null;

                try {
                    url = new URL(urlPath);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                final URL finalUrl = url;
                // The retry downloads on a new thread rather than in this callback, and its result
                // is ignored, so each task requests at most one refresh.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getFromNetwork(finalUrl);
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void params) {
        super.onPostExecute(params);
    }

    /**
     * An AsyncTask can execute only once, so a second run() on the same instance throws
     * IllegalStateException.
     */
    public synchronized void run() {
            this.execute();
    }
}

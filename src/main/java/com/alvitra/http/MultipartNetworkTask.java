/*
 * Sends form fields and one or more file streams as a multipart/form-data POST over the connection
 * it is given. doInBackground writes each name/value pair as a text part and each stream as a file
 * part, then writes the closing delimiter and reads the status. A 200 reply yields the whole
 * response body, and any other outcome leaves the result null and stores a BasicHttpException in
 * mBasicHttpException. run starts the task even when the network check fails.
 */
package com.alvitra.http;

import android.os.AsyncTask;
import android.widget.Toast;

import com.alvitra.MyApplication;
import com.alvitra.R;
import com.alvitra.utility.ResUtil;
import com.alvitra.utility.SystemServiceUtil;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;

public class MultipartNetworkTask extends BasicNetworkTask{
    /**
     * Used as the form field name of every file part; setFileAttachmentName replaces it.
     */
    String mAttachmentName = "file";
    /**
     * Every file part carries this same filename, so several streams are all sent under one name.
     */
    String mAattachmentFileName = "avatar.png";
    String mCrlf = "\r\n";
    String mTwoHyphens = "--";
    String mBoundarySeed = "*****";
    /**
     * Delimiter line written before each part, "--*****" plus CRLF; it is built when the object is
     * created, so the three fields above must be declared first, and later changes to
     * mBoundarySeed do not reach it.
     */
    String mBoundary = mTwoHyphens + mBoundarySeed + mCrlf;
    String mFileType = "image";
    List<FileInputStream> mInputStreamList;

    public MultipartNetworkTask(HttpURLConnection connection, IOAgent agent, FileInputStream inputStream) {
        super(connection, agent);
        mInputStreamList = new ArrayList<FileInputStream>();
        mInputStreamList.add(inputStream);
    }

    /**
     * Keeps the caller's list itself, so changes made to it before the task runs change what is
     * uploaded.
     */
    public MultipartNetworkTask(HttpURLConnection connection, IOAgent agent, List<FileInputStream> inputStreamList) {
        super(connection, agent);
        mInputStreamList = inputStreamList;
    }

    /**
     * The three setters only take effect if called before run, because doInBackground reads the
     * fields when it builds the body.
     */
    public void setFileName(String fileName) {
        mAattachmentFileName = fileName;
    }

    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public void setFileAttachmentName(String fileAttachmentName) {
        mAttachmentName = fileAttachmentName;
    }

    /**
     * Returns the response body on HTTP 200, with "" for an empty body, and null otherwise;
     * failures are reported only through mBasicHttpException.
     */
    @Override
    protected String doInBackground(NameValuePair... params) {
        String result = null;
        try {
            mConnection.setUseCaches(false);
            // Output must be enabled before getOutputStream is called, or the POST body cannot be
            // written.
            mConnection.setDoOutput(true);
            mConnection.setRequestMethod("POST");
            mConnection.setRequestProperty("Connection", "Keep-Alive");
            mConnection.setRequestProperty("Cache-Control", "no-cache");
            // The header carries the bare seed; the body delimiters add the leading "--"
            // themselves.
            mConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + mBoundarySeed);

            // writeBytes keeps only the low eight bits of each char, so names and values go out as
            // one byte per character.
            DataOutputStream writer = new DataOutputStream(mConnection.getOutputStream());
            // A pair named "uid" with value "42" becomes "--*****", the line Content-Disposition:
            // form-data; name="uid", a blank line, then "42", each line ending in CRLF.
            for (NameValuePair nameValuePair : params) {
                writer.writeBytes(mBoundary);
                writer.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"%s",
                        nameValuePair.getName(),
                        mCrlf));
                // The blank line ends the part headers; the value that follows is the part body.
                writer.writeBytes(mCrlf);
                writer.writeBytes(nameValuePair.getValue());
                writer.writeBytes(mCrlf);
                writer.flush();
            }
            FileInputStream inputStream = null;
            for (int i = 0; i < mInputStreamList.size(); i++) {
                inputStream = mInputStreamList.get(i);
                writer.writeBytes(mBoundary);
                writer.writeBytes(
                        String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"%s",
                                mAttachmentName,
                                mAattachmentFileName,
                                mCrlf) );
                writer.writeBytes(  String.format("Content-Type: %s/*%s", mFileType,
                        mCrlf) );
                writer.writeBytes(mCrlf);

                int bytesRead;
                byte[] buffer = new byte[1024];

                // Copies the stream in 1024-byte chunks until read stops returning a positive
                // count, flushing after each chunk.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    writer.write(buffer, 0, bytesRead);
                    writer.flush();
                }
                // Ends the file data with CRLF; the next part's boundary line follows.
                writer.writeBytes(mCrlf);

            }
            inputStream.close();
            // Closing delimiter "--*****--" followed by CRLF; it must come after the last part, or
            // the server sees an unterminated body.
            writer.writeBytes(mTwoHyphens + mBoundarySeed + mTwoHyphens + mCrlf);

            writer.flush();
            writer.close();
            // Stays -1 if reading the status throws, unless it is an authentication challenge.
            int statusCode = -1;
            try {
                statusCode = mConnection.getResponseCode();
            } catch (IOException e) {
                // An IOException whose message mentions "authentication challenge" is mapped to
                // 401; any other IOException here leaves the code at -1.
                if (e != null && e.getMessage() != null && e.getMessage().contains("authentication challenge")) {
                    mBasicHttpException = new BasicHttpException("", HttpURLConnection.HTTP_UNAUTHORIZED);
                    statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                }
            }
            // Any status other than 200, including other 2xx codes, counts as failure and leaves
            // result null.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                mBasicHttpException = new BasicHttpException("", statusCode);
            } else {
                // The "\A" delimiter matches only at the start of input, so the Scanner's single
                // token is the entire body.
                Scanner s = new Scanner(mConnection.getInputStream(), "UTF-8").useDelimiter("\\A");
                if (s.hasNext()) {
                    result = s.next();
                } else {
                    result = "";
                }
            }
        } catch (IOException e) {
            // Errors while writing the body or opening the reply are reported with code -1 and the
            // exception's message.
            mBasicHttpException = new BasicHttpException(e.getMessage(), -1);
        }
        mConnection.disconnect();
        return result;
    }

    @Override
    public void run(NameValuePair... params) {
        // The offline check only shows a toast; it does not stop the request below.
        if (!SystemServiceUtil.checkNetworkStatus(MyApplication.getInstance())) {
            Toast.makeText(MyApplication.getInstance(), ResUtil.getStringRes(R.string.error_connect_failed), Toast.LENGTH_SHORT).show();
        }
        // Picks the New Relic instrumented execute when this object is an AsyncTask and the plain
        // execute otherwise.
        if (!(this instanceof AsyncTask<?, ?, ?>)) {
            execute(params);
        }
        else {
            AsyncTaskInstrumentation.execute(this, params);
        }


    }
}

/*
 * Static helpers for blocking HTTP work over HttpURLConnection: fetching a URL as text, reading a
 * stream into a string, and saving a URL's body to a file. Both network helpers log the URL and
 * then send a plain GET with 20-second connect and read timeouts. They catch every exception, log
 * it as an error and disconnect in finally. Each call blocks the calling thread until it finishes.
 */
package com.sollevel.http2;

import com.sollevel.util.OmLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    
    /**
     * Returns the whole body as text, or null on any failure, including HTTP error statuses, where
     * getInputStream throws. Characters are decoded with the platform default charset.
     */
    public static String HttpGet(String uri) {

        String url = uri;
        String response = null;
        OmLogger.info("OM.HttpGet", "HttpGet: " + url);
        HttpURLConnection urlConnection = null;
        BufferedReader buff = null;
        try {
            URL loadUrl = new URL(url);
            urlConnection = (HttpURLConnection) loadUrl
                    .openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.connect();

            StringBuilder str = new StringBuilder();
            InputStream in = urlConnection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            buff = new BufferedReader(inputStreamReader);

            final char[] buffer = new char[4096];
            int count;

            // Reads in 4096-character chunks; read returns -1 at end of stream, which ends the
            // loop.
            while ((count = buff.read(buffer)) > 0) {
                str.append(buffer, 0, count);
            }
            response = str.toString();
        } catch (Exception e) {
            OmLogger.error("OM.HttpGet", String.format("HttpGet url exception %s", e.getMessage()));
            // The finally block still runs after this return, so the reader is closed and the
            // connection dropped.
            return null;
        } finally {
            if (buff != null) {
                try {
                    buff.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
       
        return response;
    }

    /**
     * Reads line by line and adds a newline after each line, so "a\r\nb" becomes "a\nb\n" and an
     * empty stream gives an empty string. The passed stream is closed, and on a read error the
     * text read so far is returned.
     */
    public static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns true only when the whole body was written. Any exception returns false and can leave
     * a partial file at filePath, because the file is opened before the body is read.
     */
    public static boolean downloadFile(String uri, String filePath) {

        String url = uri;
        OmLogger.info("OM.HttpGet", "HttpGetToFile: " + url + " " + filePath);
        HttpURLConnection urlConnection = null;
        FileOutputStream fileOutput = null;
        try {
            URL loadUrl = new URL(url);
            urlConnection = (HttpURLConnection) loadUrl
                    .openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.connect();

            // The false flag means overwrite, so an existing file is truncated as soon as this
            // stream opens.
            fileOutput = new FileOutputStream(filePath, false);
            InputStream inputStream = new BufferedInputStream(
                    urlConnection.getInputStream());
            final byte[] buffer = new byte[4096];
            int count;

            while ((count = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, count);
            }
            // The finally block closes the file again to cover the exception path; a second close
            // on FileOutputStream has no effect.
            fileOutput.close();
            inputStream.close();
        } catch (Exception e) {
            OmLogger.error("OM.HttpGet", String.format("HttpGet url exception %s", e.getMessage()));
            return false;
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return true;
    }
}

package com.fenmedor.popular.ringtones.storage;

import android.util.Log;

import com.fenmedor.popular.ringtones.classes.str_http_response;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpClient {

    /**
     * Sends a GET with params as the query string and never throws. On any failure or a non-200 status
     * the body is "". resCode stays 0 if the failure came before a status was read.
     */
    public static str_http_response httpGet(String url, HashMap<String, String> params) {

        HttpURLConnection conn;
        int resCode = 0;
        String ret = null;
        try {
            // The '?' is always added, so an empty map gives a URL ending in '?'. A null map fails
            // inside buildQuery and lands in the outer catch.
            URL requestUrl = new URL(url + '?' + buildQuery(params));
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setReadTimeout(15000);//milliseconds
            conn.setConnectTimeout(15000);//milliseconds
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            resCode = conn.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                //Get response
                InputStream in = conn.getInputStream();
                final int BUF_SIZE = 8192;
                byte[] b = new byte[BUF_SIZE];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    // Reads up to 8192 bytes per call until end of stream. A read error drops
                    // the bytes read before it, so a cut-off body comes back as "".
                    for (int len = 0; (len = in.read(b, 0, BUF_SIZE)) != -1; ) {
                        buffer.write(b, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    buffer.reset();
                }
                byte[] byteArray = buffer.toByteArray();
                // Decodes with the platform default charset, not one taken from the response
                // headers.
                ret = new String(byteArray);
                // A failure while closing keeps the body already read
                try {
                    buffer.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ret = "";
                Log.i("responseCode", "" + resCode);
            }
        } catch (Exception e) {
            ret = "";
            e.printStackTrace();
        }
        Log.i("HTTP", ret + " ");
        return new str_http_response(resCode, ret);
    }

    /**
     * Form-encodes each key and value as UTF-8 and joins the pairs with "&". For example, {"q":"a
     * b"} gives "q=a+b". The order of the pairs follows HashMap iteration. An empty map gives "".
     * A null key or value throws.
     */
    public static String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

}

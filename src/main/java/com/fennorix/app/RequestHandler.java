/*
 * Shared HTTP helper for the activities' background tasks. sendPostRequest writes the map as a
 * form-urlencoded body and returns the reply only for status 200. sendGetRequest reads whatever
 * the URL returns. readResponse, also used by ImageVideoUpload, joins the reply lines and
 * disconnects. The public calls catch every exception and return an empty string, and because they
 * block, they must run off the main thread.
 */
package com.fennorix.app;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RequestHandler {

    /***
     * Method to send a POST request to the backend, the params are sent form-urlencoded
     * @param requestURL
     * @param postDataParams
     * @return the response body without line breaks, or "" on failure
     */
    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // Both connecting and reading give up after 15 seconds, which throws and so yields an
            // empty result.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The finally block closes the streams even when writing fails; the body must be
            // complete before getResponseCode sends the request.
            try {
                writer.write(getPostDataString(postDataParams));
                writer.flush();
            } finally {
                writer.close();
                os.close();
            }

            // Any other status, including other 2xx codes, falls through to the empty string.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readResponse(conn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /***
     * Method to send a GET request to the backend
     * @param requestURL
     * @return the response body without line breaks, or "" on failure
     */
    public String sendGetRequest(String requestURL) {
        try {
            // No method is set, so the connection uses the default GET; an error status makes
            // getInputStream throw, which gives an empty string.
            return readResponse((HttpURLConnection) new URL(requestURL).openConnection());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // the response body without line breaks
    static String readResponse(HttpURLConnection conn) throws Exception {
        StringBuilder sb = new StringBuilder();
        // readLine drops line endings, so a reply of "10\n0" comes back as "100"; the reader is
        // closed and the connection is disconnected even when reading fails.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String response;
            while ((response = br.readLine()) != null) {
                sb.append(response);
            }
        } finally {
            conn.disconnect();
        }
        return sb.toString();
    }

    /**
     * Joins the entries as key=value with & between them, each side URL-encoded in UTF-8, in
     * HashMap iteration order. For example {username: "a b", password: "x&y"} becomes
     * username=a+b&password=x%26y, and an empty map gives "".
     */
    private String getPostDataString(HashMap<String, String> params) throws Exception {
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

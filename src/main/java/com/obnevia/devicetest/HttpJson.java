/*
 * Sends JSON over HTTP. post and get open an HttpURLConnection with an 8 s connect timeout and a
 * 12 s read timeout, and both pass the connection to readResponse. readResponse reads the whole
 * body, parses it as a JSON object, and turns any status outside 200–299 into an
 * IllegalStateException. That exception carries the body's strError, or "HTTP <status>" when there
 * is none.
 */
package com.obnevia.devicetest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class HttpJson {

    private HttpJson() {
    }

    static JSONObject post(String strURL, JSONObject objBody) throws Exception {
        HttpURLConnection objConnection = (HttpURLConnection) new URL(strURL).openConnection();
        objConnection.setRequestMethod("POST");
        objConnection.setConnectTimeout(8000);
        objConnection.setReadTimeout(12000);
        objConnection.setDoOutput(true);
        objConnection.setRequestProperty("Content-Type", "application/json");
        // The body is sent as UTF-8 bytes. The try-with-resources closes the output stream before
        // readResponse asks for the status.
        byte[] binBody = objBody.toString().getBytes("UTF-8");
        try (OutputStream objOut = objConnection.getOutputStream()) {
            objOut.write(binBody);
        }
        return readResponse(objConnection);
    }

    static JSONObject get(String strURL) throws Exception {
        HttpURLConnection objConnection = (HttpURLConnection) new URL(strURL).openConnection();
        objConnection.setRequestMethod("GET");
        objConnection.setConnectTimeout(8000);
        objConnection.setReadTimeout(12000);
        return readResponse(objConnection);
    }

    private static JSONObject readResponse(HttpURLConnection objConnection) throws Exception {
        // getResponseCode blocks within the configured timeouts until the status line has arrived.
        int intStatus = objConnection.getResponseCode();
        // Error statuses are read from the error stream, because getInputStream throws for them.
        // getErrorStream can return null, and readAll treats null as an empty body.
        InputStream objStream =
                intStatus >= 200 && intStatus < 300
                        ? objConnection.getInputStream()
                        : objConnection.getErrorStream();
        String strBody = readAll(objStream);
        // An empty body becomes an empty object, so a 204 returns {}. Parsing happens before the
        // status check, so a non-JSON error page surfaces as a JSONException rather than an HTTP
        // status message.
        JSONObject objJSON = strBody.isEmpty() ? new JSONObject() : new JSONObject(strBody);
        if (intStatus < 200 || intStatus >= 300) {
            throw new IllegalStateException(objJSON.optString("strError", "HTTP " + intStatus));
        }
        return objJSON;
    }

    private static String readAll(InputStream objStream) throws Exception {
        if (objStream == null) {
            return "";
        }
        ByteArrayOutputStream objOut = new ByteArrayOutputStream();
        byte[] binBuffer = new byte[4096];
        int intRead;
        // read returns -1 at end of stream; each pass copies up to 4096 bytes.
        while ((intRead = objStream.read(binBuffer)) >= 0) {
            objOut.write(binBuffer, 0, intRead);
        }
        return objOut.toString("UTF-8");
    }
}

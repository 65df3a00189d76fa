package com.zenvinex.taxista.handler;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the app's server: every call is a POST of JSON to the base address plus a path. The
 * base address is the system property "taxista.server" (localhost when unset).
 */
public class RequestHandler {

    public static final String SERVER_PROPERTY = "taxista.server";
    private static final String DEFAULT_SERVER = "http://localhost:8080/";
    private static final int TIMEOUT_MS = 15000;

    /**
     * Returns the reply body, or null when the server can't be reached or does not answer with
     * HTTP 200; callers read null as "no connection".
     */
    public String sendPost(String path, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder respuesta = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                respuesta.append(line);
            }
            reader.close();
            return respuesta.toString();
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

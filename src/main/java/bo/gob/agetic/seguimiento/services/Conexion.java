/*
 * Base IntentService for services that call the JSON REST server through HttpURLConnection. get,
 * post and put each send a Bearer token and a JSON content type. They then use parseContentType to
 * check that a 200 response is declared application/json, read the body in the declared charset
 * and return it as a JSONObject. Every other outcome is turned into one of the nested unchecked
 * exceptions: bad or undeclared JSON becomes ParseException, I/O failure becomes
 * ConnectionException, 401/403 become AuthorizationException, and the remaining statuses become
 * ValidationException or CustomException. Subclasses therefore deal with exception types rather
 * than status codes.
 */
package bo.gob.agetic.seguimiento.services;

import android.app.IntentService;

import bo.gob.agetic.seguimiento.tools.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply IntentService's onHandleIntent, which runs on a worker thread, so the blocking
 * network calls below are meant to run from there.
 */
public abstract class Conexion extends IntentService {
    public Conexion(String name) {
        super(name);
    }

    // Splits a Content-Type header into the media type and its parameters (e.g. charset)
    public JSONObject parseContentType(String contentType) {
        // Example: "application/json; charset=utf-8" splits into "application/json", stored
        // lowercased under "Content-Type", and " charset=utf-8", stored as key "charset" with
        // value "UTF-8". A null header yields an empty object.
        JSONObject content = new JSONObject();
        if(contentType == null)
            return content;
        String[] params = contentType.split(";");
        for(int i=0;i<params.length;i++) {
            String tp[] = params[i].split("=");
            // Only a segment with exactly one "=" counts as a parameter. A segment with none or
            // several goes to the else branch and overwrites "Content-Type", so the last such
            // segment wins.
            if(tp.length == 2) {
                try {
                    content.put(tp[0].trim(), tp[1].trim().toUpperCase());
                } catch (JSONException e) {
                    throw new ParseException();
                }
            } else {
                try {
                    content.put("Content-Type", tp[0].trim().toLowerCase());
                } catch (JSONException e) { }
            }
        }
        return content;
    }

    public JSONObject get(String url, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            // Only connection setup is bounded, to 10 seconds; no read timeout is set here.
            connection.setConnectTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.connect();

            JSONObject content = parseContentType(connection.getContentType());
            // Checked before the switch, so a 200 whose type is not application/json never reaches
            // body parsing. A missing Content-Type makes getString throw JSONException, which
            // becomes ParseException below. Non-200 responses skip this check.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK && !content.getString("Content-Type").equals("application/json"))
                throw new ParseException();

            // Si todo es correcto continuamos
            switch(connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    // The charset comes from the header parameter, or defaults to UTF-8; Java
                    // charset names are matched case-insensitively, so the upper-cased value
                    // parseContentType stores works.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), content.optString("charset", "UTF-8")));
                    StringBuilder data = new StringBuilder();
                    for(String line; (line = rd.readLine()) != null; ) {
                        data.append(line).append('\n');
                    }
                    rd.close();

                    return new JSONObject(data.toString());

                // 401 and 403 share one exception, and the error body is not read.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new AuthorizationException();
                // Any other status gives a fixed message without reading the error body.
                default:
                    throw new CustomException("Error inesperado.");
            }
        } catch (JSONException e) {
            throw new ParseException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException();
        }
    }

    /**
     * Same flow as get, except that the JSON body is written before the response is read, and 412
     * and the default case read the error body into the exception.
     */
    public JSONObject post(String url, JSONObject json, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            connection.connect();

            // The body is encoded as UTF-8, matching the charset declared in the request header.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(json.toString());
            writer.flush();
            writer.close();

            JSONObject content = parseContentType(connection.getContentType());
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK && !content.getString("Content-Type").equals("application/json"))
                throw new ParseException();

            // Si todo es correcto continuamos
            switch(connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), content.optString("charset", "UTF-8")));
                    StringBuilder out = new StringBuilder();
                    for(String line; (line = reader.readLine()) != null; ) {
                        out.append(line).append('\n');
                    }


                    reader.close();
                    return Util.getJSON(out.toString());

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new AuthorizationException();

                // A 412 response carries validation details: its raw error body becomes the
                // ValidationException message. Without an error stream it falls back to a generic
                // CustomException.
                case HttpURLConnection.HTTP_PRECON_FAILED:
                    if(connection.getErrorStream() == null)
                        throw new CustomException("Error inesperado.");
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), content.optString("charset", "UTF-8")));
                    out = new StringBuilder();
                    for(String line; (line = reader.readLine()) != null; ) {
                        out.append(line).append('\n');
                    }
                    reader.close();
                    throw new ValidationException(out.toString());



                // The raw error body becomes the message, so a caller can show what the server
                // returned.
                default:
                    if(connection.getErrorStream() == null)
                        throw new CustomException("Error inesperado.");
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), content.optString("charset", "UTF-8")));
                    out = new StringBuilder();
                    for(String line; (line = reader.readLine()) != null; ) {
                        out.append(line).append('\n');
                    }
                    reader.close();
                    throw new CustomException(out.toString());
            }
        } catch (JSONException e) {
            throw new ParseException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException();
        }
    }



    /**
     * Differs from post in how statuses map: 422 gives ValidationException, 412 gives
     * AuthorizationException, and the default message prefixes the error body with a generic line.
     */
    public JSONObject put(String url, JSONObject json, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setUseCaches(false);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            connection.connect();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(json.toString());
            writer.flush();
            writer.close();

            JSONObject content = parseContentType(connection.getContentType());
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK && !content.getString("Content-Type").equals("application/json"))
                throw new ParseException();

            // Si todo es correcto continuamos
            switch(connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), content.optString("charset", "UTF-8")));
                    StringBuilder data = new StringBuilder();
                    for(String line; (line = rd.readLine()) != null; ) {
                        data.append(line).append('\n');
                    }
                    rd.close();

                    return new JSONObject(data.toString());
                case 422:
                    if(connection.getErrorStream() == null)
                        throw new CustomException("Error inesperado.");
                    rd = new BufferedReader(new InputStreamReader(connection.getErrorStream(), content.optString("charset", "UTF-8")));
                    data = new StringBuilder();
                    for(String line; (line = rd.readLine()) != null; ) {
                        data.append(line).append('\n');
                    }
                    rd.close();
                    throw new ValidationException(data.toString());
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new AuthorizationException();

                case HttpURLConnection.HTTP_PRECON_FAILED:
                    throw new AuthorizationException();

                default:
                    if(connection.getErrorStream() == null)
                        throw new CustomException("Error inesperado.");
                    rd = new BufferedReader(new InputStreamReader(connection.getErrorStream(), content.optString("charset", "UTF-8")));
                    data = new StringBuilder();
                    for(String line; (line = rd.readLine()) != null; ) {
                        data.append(line).append('\n');
                    }
                    rd.close();
                    throw new CustomException("Error inesperado.\n"+data);
            }
        } catch (JSONException e) {
            throw new ParseException();
        } catch (IOException e) {
            e.printStackTrace();
            throw new ConnectionException();
        }
    }

    /**
     * All nested exceptions are unchecked, non-static inner classes, so creating one requires a
     * Conexion instance; each has either a fixed Spanish message or one passed in by the caller.
     */
    public class ParseException extends RuntimeException {
        public ParseException() {
            super("La respuesta no se encuentra en formato JSON.");
        }
    }

    public class ConnectionException extends RuntimeException {
        public ConnectionException() {
            super("No se pudo establecer conexión con el servidor.");
        }
    }

    public class AuthorizationException extends RuntimeException {
        public AuthorizationException() {
            super("No tiene autorización para acceder al servidor.");
        }
    }

    public class ValidationException extends RuntimeException {
        public ValidationException(String message) {
            super(message);
        }
    }
    public class CustomException extends RuntimeException {
        public CustomException(String message) {
            super(message);
        }
    }

    public class LoadException extends RuntimeException {
        public LoadException() {
            super("No se pudo obtener los datos del servidor.");
        }
    }
}

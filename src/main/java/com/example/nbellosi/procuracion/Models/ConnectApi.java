/*
 * Runs one HTTP request off the main thread and turns the response body into a JSONArray. The
 * request path comes from the constructor, not from execute's arguments, and it is appended to a
 * base URL. The post mode chooses between a GET, a form POST with no body and a POST with a JSON
 * body. The body is read whole and normalised: a "Registro" wrapper is unwrapped, a single object
 * becomes a one-element array and an array is used as it is.
 */
package com.example.nbellosi.procuracion.Models;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConnectApi extends AsyncTask<String, Void, JSONArray> {

    /**
     * Path relative to the base URL, with spaces already encoded as %20.
     */
    String consultaUrl;
    /**
     * Accumulates the response body line by line inside doInBackground.
     */
    String data = "";
    /**
     * 0 leaves the connection's default GET, 1 sends a form POST with no body, and 2 sends a POST
     * with jsonSend as its body.
     */
    int post = 0;
    JSONObject jsonSend;

    public ConnectApi(String parametros) {

        this.consultaUrl = parametros.replaceAll(" ", "%20");
    }

    public ConnectApi(String parametros, int post) {

        // CRLF and lone CR are also turned into LF, so "a b\r\nc" becomes "a%20b\nc".
        this.consultaUrl = parametros.replaceAll(" ", "%20").replaceAll("\\r\\n", "\n").replaceAll("\\r", "\n");
        this.post = post;
    }
    /**
     * jsonSend must be non-null when post is 2; otherwise calling toString on it throws, the
     * generic catch handles it and the result stays empty.
     */
    public ConnectApi(String parametros, int post, JSONObject json) {
        this.consultaUrl = parametros.replaceAll(" ", "%20").replaceAll("\\r\\n", "\n").replaceAll("\\r", "\n");
        this.post = post;
        this.jsonSend = json;
    }

    @Override
    protected JSONArray doInBackground(String... params) {

        JSONArray miResult = new JSONArray();

        URL url = null; // Url de donde queremos obtener información
        String line = "";

        try {

            // The base comes from the system property "apilegales.url" or a built-in default, and
            // the path is appended with no separator, so the base must end in a slash.
            url = new URL(System.getProperty("apilegales.url", "http://203.0.113.10:7010/APILegales/") + this.consultaUrl);
            HttpURLConnection miconexion = (HttpURLConnection) url.openConnection();

            if(post==1) {
                miconexion.setRequestMethod("POST");
                miconexion.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                miconexion.setRequestProperty("Accept", "*/*");
            }
            if(post==2){
                miconexion.setRequestMethod("POST");
                miconexion.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                miconexion.setRequestProperty("Accept","*/*");
                // Output must be enabled before getOutputStream, and the body is written and
                // closed before the response is requested.
                miconexion.setDoOutput(true);
                OutputStream os = miconexion.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                osw.write(this.jsonSend.toString());
                osw.flush();
                osw.close();
            }

            InputStream inputStream = miconexion.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            // Lines are joined without separators, and the whole text is parsed as JSON below.
            while (line != null) {
                line = bufferedReader.readLine();
                this.data = this.data + line;
            }

            // nextValue reads only the first JSON value, so its type decides whether the body is
            // handled as an object or as an array.
            Object json = new JSONTokener(this.data).nextValue(); // Comprobamos si texto/json es de tipo array u objeto JSON

            if (miResult.length() < 1) {

                if (json instanceof JSONObject) {

                    JSONObject esJson = new JSONObject(this.data);

                    // A "Registro" object becomes a one-element array and a "Registro" array is
                    // returned directly. Any other type under that key leaves the result empty.
                    if (esJson.has("Registro")) {

                        Object registro = esJson.get("Registro");

                        if (registro instanceof JSONObject) {

                            miResult.put(registro);
                        }
                        else if(registro instanceof JSONArray) {
                            miResult = (JSONArray) registro;
                        }
                    }
                    else{
                        // An object without "Registro" is returned as a one-element array.
                        miResult.put(esJson);

                    }

                } else if (json instanceof JSONArray) {

                    // A top-level array is parsed again from the full text. Other top-level
                    // values, such as a bare string, leave the result empty.
                    miResult = new JSONArray(this.data);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On a failure the array stays empty: callers find no rows.
        return miResult;
    }
}

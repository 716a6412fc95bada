package co.kr.solrirex.sjeilyoram;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts one name/value pair as a JSON body to a web service and parses its JSON reply.
 */
public class JSONParser {

    /**
     * Returns the reply as a JSONObject, or null when the call or the parse fails.
     */
    public JSONObject getJSONFromUrl(String url, String pName, String pValue) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            // The body is a one-key JSON object: pName "a" with pValue "b" is sent as {"a":"b"}.
            os.write(new JSONObject().put(pName, pValue).toString().getBytes("UTF-8"));
            os.close();

            // HttpURLConnection throws here when the reply has an error status such as 400, so
            // such replies end in the catch and give null.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            is.close();
            // A reply that is empty or is not a JSON object also throws, giving null.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            Log.d("JSONParser", e.toString());
            return null;
        }
    }
}

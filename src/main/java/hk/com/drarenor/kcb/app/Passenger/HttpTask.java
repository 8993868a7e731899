package hk.com.drarenor.kcb.app.Passenger;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * POSTs a JSON object to the API off the main thread and hands the handler one message. Its data
 * holds the response body as "data"; a failed request leaves "data" out, so the caller's parse
 * fails and takes its error path.
 */
public class HttpTask extends AsyncTask<Void, Void, String> {

    private final String url;
    private final JSONObject request;
    private final Handler handler;

    public HttpTask(Context context, String url, JSONObject request, Handler handler) {
        this.url = url;
        this.request = request;
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream inputStream = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = inputStream.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String data) {
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        if (data != null)
            bundle.putString("data", data);
        message.setData(bundle);
        // Handled at once, so a caller that cancels the task gets no message after that.
        handler.dispatchMessage(message);
    }
}

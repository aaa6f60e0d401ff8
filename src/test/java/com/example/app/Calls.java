/*
 * Fixture with one small method per call that a rewrite pass redirects, so a test can check each
 * redirected call in isolation by the method's name; the methods are never run, only compiled and
 * rewritten.
 */
package com.example.app;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import com.squareup.okhttp.OkHttpClient;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/** Calls that the rewrite passes redirect, one method each. */
public class Calls {
    URLConnection http(URL url) throws IOException {
        return url.openConnection();
    }

    URLConnection proxy(URL url, Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }

    /**
     * Calls through this subinterface are compiled with Api as their owner, yet the test expects
     * the HTTP pass to rewrite them exactly like the direct HttpClient call below.
     */
    interface Api extends HttpClient {
    }

    HttpResponse execute(Api api, HttpUriRequest request) throws IOException {
        return api.execute(request);
    }

    HttpResponse direct(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /**
     * The test expects this one-argument decodeFile to become a static BitmapInjector call taking
     * three Strings.
     */
    Bitmap bitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The test expects the constructor call to become a static JSONObjectInjector factory taking
     * three Strings, the method's only call.
     */
    JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    void sql(SQLiteDatabase db) {
        db.execSQL("DELETE FROM t");
    }

    void socket(Socket socket, SocketAddress address) throws IOException {
        socket.connect(address);
    }

    HttpURLConnection okhttp(OkHttpClient client, URL url) {
        return client.open(url);
    }

    void caught(URL url) {
        try {
            url.openStream().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void report(IOException e) {
        e.printStackTrace();
    }

    AsyncTask<String, Void, String> task(Task task) {
        return task.execute("a");
    }

    void setClasspath(String path, int depth, long stamp) {
    }

    static void setClasspath(double weight) {
    }
}

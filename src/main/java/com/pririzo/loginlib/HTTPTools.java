/*
 * Sends JSON POST requests through one shared OkHttp client and hands the results to a
 * HttpDataResponse on the Android main thread. The String overload builds the request, adds a
 * "token" header when the login singleton has a session, and enqueues it. The Object overload
 * serializes its argument with the shared Gson and delegates to the String overload. On a
 * successful status, the body is parsed into the type argument that the callback's class declares
 * on its first generic interface, so callers receive typed objects without passing a class.
 */
package com.pririzo.loginlib;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pririzo.loginlib.response.HttpDataResponse;
import com.pririzo.tracklib.YHFactory;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HTTPTools {
    private static String TAG = "HTTPTools";

    private static final MediaType mediaType = MediaType.parse("application/json;charset=utf8");
    private static ExecutorService service = Executors.newCachedThreadPool();
    private static Gson gson = new Gson();
    /**
     * A single client built once serves every post call.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

    public static void post(String url, String body, final HttpDataResponse callback) {
        Request.Builder builder = new Request.Builder();
        // yh.server, when set, points the request at that server instead of https://
        String server = System.getProperty("yh.server");
        builder.url(server != null && url.startsWith("https://") ? server + url.substring("https://".length()) : url);
        YHFactory.getLogger().debug(body);
        RequestBody requestBody = RequestBody.create(mediaType, body);
        builder.post(requestBody);
        // The token comes from YHLogin's saved session; before any login it is null and the header
        // is left off.
        if(YHLogin.getInstance().getToken() != null){
            builder.addHeader("token", YHLogin.getInstance().getToken());
        }
        Request request = builder.build();
        // enqueue returns at once, and both callbacks below run on an OkHttp worker thread, which
        // is why each one posts to the main looper before touching the caller's callback.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                YHFactory.getLogger().error(e.getMessage());
                if (callback != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // With no callback nobody reads the body, so the response is closed here to
                // release its connection.
                if (callback == null) {
                    response.close();
                    return;
                }
                Handler handler = new Handler(Looper.getMainLooper());
                // The body is read here on the OkHttp thread because string() does network I/O,
                // which the main thread must not do. The body can also be read only once.
                // A connection lost while reading it is reported like any transport failure.
                final String responseBody;
                try {
                    responseBody = response.body().string();
                } catch (IOException e) {
                    // Reusing onFailure makes a failed body read reach the caller as onError on
                    // the main thread.
                    onFailure(call, e);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        YHFactory.getLogger().debug(responseBody);
                        try {
                            // A non-2xx status becomes onError carrying the HTTP reason phrase;
                            // the body is logged but not parsed.
                            if (response.isSuccessful()) {
                                // Deserialize into the type argument declared by the callback's generic interface
                                Class c = callback.getClass();
                                Type[] genericInterfaces = c.getGenericInterfaces();
                                // For example, an anonymous
                                // HttpDataResponse<Result<YHLoginResponse>> yields that
                                // parameterized type here, so Gson builds a Result whose data is a
                                // YHLoginResponse. If the first interface is not parameterized,
                                // the cast throws ClassCastException, which the catch below turns
                                // into onError.
                                Type type = genericInterfaces[0];
                                ParameterizedType parameterizedType = (ParameterizedType) type;
                                Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                                if (actualTypeArguments.length > 0) {
                                    Object json = gson.fromJson(responseBody, actualTypeArguments[0]);
                                    callback.onSuccess(json);
                                } else {
                                    callback.onSuccess(responseBody);
                                }
                            } else {
                                callback.onError(new Exception(response.message()));
                            }
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Serializes body with the shared Gson, then sends it exactly as the String overload does.
     */
    public static void post(String url, Object body, final HttpDataResponse response) {
        String json = gson.toJson(body);
        post(url, json, response);
    }


}

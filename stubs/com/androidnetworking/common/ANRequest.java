// Stand-in for Fast Android Networking, which no registry serves here.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One HTTP request. The call runs on OkHttp's threads; the answer is parsed there and handed to the
 * listener on the main thread. A status outside 2xx, a failed connection or an unreadable answer
 * reaches the listener's onError.
 */
public class ANRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Parses the answer's body; throws when it cannot. */
    private interface Parser<T> {
        T parse(String body) throws Exception;
    }

    private final Request request;
    private final String url;

    private ANRequest(Request request, String url) {
        this.request = request;
        this.url = url;
    }

    public static class Builder {
        private final String method;
        private final String url;
        private final HttpUrl.Builder urlBuilder;
        private final FormBody.Builder form = new FormBody.Builder();

        public Builder(String method, String url) {
            this.method = method;
            this.url = url;
            HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
            urlBuilder = parsed == null ? null : parsed.newBuilder();
        }

        /** Entries with a null value are left out. */
        public Builder addQueryParameter(Map<String, String> params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (urlBuilder != null && e.getValue() != null) urlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
            return this;
        }

        /** Sent form-encoded; entries with a null value are left out. */
        public Builder addBodyParameter(Map<String, String> params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) form.add(e.getKey(), e.getValue());
            }
            return this;
        }

        public ANRequest build() {
            if (urlBuilder == null) return new ANRequest(null, url);
            Request.Builder request = new Request.Builder().url(urlBuilder.build());
            if (method.equals("POST")) request.post(form.build());
            return new ANRequest(request.build(), url);
        }
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        send(JSONObject::new, listener::onResponse, listener::onError);
    }

    public <T> void getAsObject(Class<T> type, ParsedRequestListener<? super T> listener) {
        send(body -> new Gson().<T>fromJson(body, type), listener::onResponse, listener::onError);
    }

    /** The answer is a JSON array of T. */
    public <T> void getAsObjectList(Class<T> type, ParsedRequestListener<? super ArrayList<T>> listener) {
        Type listType = TypeToken.getParameterized(ArrayList.class, type).getType();
        send(body -> new Gson().<ArrayList<T>>fromJson(body, listType), listener::onResponse, listener::onError);
    }

    private <T> void send(Parser<T> parser, Consumer<T> onResponse, Consumer<ANError> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        if (request == null) {
            main.post(() -> onError.accept(new ANError(0, "Not a URL: " + url, null)));
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> onError.accept(new ANError(0, e.toString(), e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String body = r.body() == null ? "" : r.body().string();
                    if (!r.isSuccessful()) {
                        // For a status outside 2xx, this stub puts the status and the body into
                        // the message text only. Fast Android Networking's ANError keeps the body
                        // apart and returns it from getErrorBody, which this stub does not offer.
                        ANError error = new ANError(r.code(), r.code() + " " + body, null);
                        main.post(() -> onError.accept(error));
                        return;
                    }
                    T parsed = parser.parse(body);
                    main.post(() -> onResponse.accept(parsed));
                } catch (Exception e) {
                    main.post(() -> onError.accept(new ANError(0, "Unreadable answer: " + e, e)));
                }
            }
        });
    }
}

package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the okhttputils library, which no registry here serves: only the members the app calls.
 * postString() makes an asynchronous POST with okhttp3, whose answer reaches the StringCallback on the
 * main thread: onResponse with the body, or onError on an I/O failure or a non-2xx answer.
 */
public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static class PostStringBuilder {
        private final Request.Builder request = new Request.Builder();
        private MediaType mediaType;
        private String content;

        public PostStringBuilder url(String url) {
            request.url(url);
            return this;
        }

        public PostStringBuilder content(String content) {
            this.content = content;
            return this;
        }

        public PostStringBuilder addHeader(String name, String value) {
            request.addHeader(name, value);
            return this;
        }

        public PostStringBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public PostStringBuilder tag(Object tag) {
            request.tag(tag);
            return this;
        }

        /**
         * Returns the builder itself, where okhttputils returns a RequestCall that execute is then
         * called on.
         */
        public PostStringBuilder build() {
            return this;
        }

        public void execute(final StringCallback callback) {
            final Handler main = new Handler(Looper.getMainLooper());
            // A null media type goes to okhttp3 as it is, so no Content-Type is sent; okhttputils
            // falls back to text/plain.
            CLIENT.newCall(request.post(RequestBody.create(mediaType, content)).build()).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        main.post(() -> callback.onResponse(body, 0));
                    } else {
                        onFailure(call, new IOException("HTTP " + response.code() + ": " + body));
                    }
                }
            });
        }
    }
}

/*
 * Loads a remote image into an ImageView through one shared OkHttpClient: loadImage builds a
 * request and enqueues it. The callback decodes the body into a Bitmap and posts setImageBitmap to
 * the main looper. A bad URL, a network error, a non-2xx status or bytes that will not decode each
 * end the work and leave the view unchanged.
 */
package com.dravoro.mobilesdk.omniui.views.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ImageUtils {

    /**
     * One client serves every call, so requests share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    // downloads the image on OkHttp's background threads and shows it on the main thread
    public static void loadImage(final Context context, final String url, final ImageView imageView) {
        if (url == null || url.isEmpty() || imageView == null) {
            return;
        }
        final Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a string it cannot parse as
            // an http or https URL, and the method then returns quietly.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                final Bitmap bitmap;
                // try-with-resources closes the body on every path, including the early return,
                // which releases the connection.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        return;
                    }
                    bitmap = BitmapFactory.decodeStream(body.byteStream());
                }
                if (bitmap == null) {
                    return;
                }
                // Views may only be touched on the main thread, so the decoded bitmap is handed
                // over through a Handler bound to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }
}

package com.velnezo.android.api;

import android.os.Handler;
import android.os.Looper;

import com.velnezo.android.config.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one Retrofit client of the app. The system property "velnezo.base_url" points it at
 * another backend than Config.BASE_URL. Callbacks come back on the main thread, as the callers
 * expect.
 */
public class e2Client {
    private static Retrofit retrofit;

    public static Retrofit getClient() {
        String baseUrl = System.getProperty("velnezo.base_url", Config.BASE_URL);
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}

package com.dorlaro;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit client of the clinic server. Scalars reads and writes plain strings, Gson every other
 * body; callbacks are delivered on the main thread.
 */
public class Api {

    /**
     * When this system property is set (for example "http://127.0.0.1:8080/"), every client uses
     * it in place of the base URL it is given; unset, the given base URL stands.
     */
    public static final String BASE_URL_PROPERTY = "dorlaro.api.baseUrl";

    /**
     * Builds a new Retrofit client on every call. When the system property is set it always wins
     * over the given URL. Retrofit rejects a base URL whose path does not end in "/".
     */
    public static ApiInterface getClient(String baseUrl) {
        String override = System.getProperty(BASE_URL_PROPERTY);
        // Retrofit delivers callbacks through this executor, so onResponse and onFailure run on
        // the main thread and may touch views.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Scalars is added before Gson because Retrofit asks the factories in order. Gson would
        // otherwise claim String bodies too.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(override != null ? override : baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        return retrofit.create(ApiInterface.class);
    }
}

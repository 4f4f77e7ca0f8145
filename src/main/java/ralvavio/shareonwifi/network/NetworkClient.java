/*
 * Builds one PocketShareApi on first use and shares it with all callers. Responses are parsed with
 * LoganSquare, and Retrofit callbacks are posted to the main thread.
 */
package ralvavio.shareonwifi.network;

import android.os.Handler;
import android.os.Looper;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class NetworkClient {

    private static PocketShareApi pocketShareApi;

    /**
     * Every call passes its full URL, so the base URL is never used.
     */
    public static synchronized PocketShareApi get() {
        // get() is synchronized, so two threads calling it at once cannot both build an instance.
        if (pocketShareApi == null) {
            // The handler is bound to the main looper, so the executor below runs every callback
            // on the UI thread, whichever thread finished the request.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .addConverterFactory(new LoganSquareConverterFactory())
                    // callbacks on the main thread, as Retrofit does by itself on a device
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
            pocketShareApi = retrofit.create(PocketShareApi.class);
        }
        return pocketShareApi;
    }

    /**
     * Reads the LoganSquare models (UserInfo) from a response body.
     */
    private static class LoganSquareConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Returning null makes Retrofit try the next converter factory. A generic type such as
            // List<UserInfo> is a ParameterizedType, not a Class, so it is declined here too.
            if (!(type instanceof Class) || !LoganSquare.supports((Class) type)) {
                return null;
            }
            final Class<?> cls = (Class<?>) type;
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    try {
                        return LoganSquare.parse(body.byteStream(), cls);
                    } finally {
                        // The body is closed in finally, so it is released even when parsing
                        // throws.
                        body.close();
                    }
                }
            };
        }
    }
}

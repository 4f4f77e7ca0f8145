/*
 * Retrofit calls to a peer's server. Both are uncached, streamed GETs whose address is passed
 * whole through @Url. The API key, and for file checks also the file path and share amount, go in
 * request headers that Server reads by the same names.
 */
package ralvavio.shareonwifi.network;

import ralvavio.shareonwifi.network.models.UserInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface PocketShareApi {

    @Headers("Cache-Control: no-cache")
    @Streaming
    @GET
    Call<UserInfo> getUsers(@Header("Api-Key") String apiKey, @Url String restOfUrl);

    @Headers("Cache-Control: no-cache")
    @Streaming
    @GET
    Call<ResponseBody> checkFile(@Header("File-Path") String filePath, @Header("User-Share") String userShare, @Header("Api-Key") String apiKey, @Url String restOfUrl);

}

/*
 * A Retrofit service that PUTs a body to a URL given per call; @Url replaces the base URL.
 */
package upload;

import io.reactivex.Single;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface UploadApi {
    @PUT
    Single<ResponseBody> put(@Url String url, @Body RequestBody file);
}

package upload;

import io.reactivex.Single;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/** Uploads files (screenshots) to the targets the management server hands out. */
public final class UploadService {
    public final UploadApi api;

    public UploadService(UploadApi api) {
        this.api = api;
    }

    /**
     * PUTs the PNG at filePath to the target. The target's URL already names the file (fileName),
     * so fileName is not sent again. Fails with retrofit2.HttpException on a non-2xx answer.
     */
    public final Single<ResponseBody> upload(String fileName, String filePath, UploadListener target) {
        RequestBody body = RequestBody.create(MediaType.get("image/png"), new File(filePath));
        return api.put(target.url, body);
    }
}

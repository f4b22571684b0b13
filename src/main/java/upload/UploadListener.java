package upload;

/**
 * Where an upload goes: the target the management server hands out for it (the ack of
 * mdm[uploadTarget]). The file is PUT to url.
 */
public final class UploadListener {
    public final String url;

    public UploadListener(String url) {
        this.url = url;
    }
}

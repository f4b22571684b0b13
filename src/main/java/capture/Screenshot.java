package capture;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** A captured image of the display. */
public final class Screenshot {
    public final Bitmap bitmap;

    public Screenshot(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Writes the image to file as PNG and returns the file's path (what the upload takes). */
    public String saveAsPng(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}

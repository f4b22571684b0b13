/*
 * Saves a solid-blue screenshot at the real size of the default display as a PNG. It uploads the
 * file through UploadService with a Retrofit API aimed at a MockWebServer. It then checks that the
 * request is a PUT to the target URL with an image/png body that decodes at the same size.
 */
package upload;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.WindowManager;

import capture.Screenshot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.imageio.ImageIO;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void screenshotIsPutAsPngToTheTarget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        // The bitmap matches the display's real size, so the size check at the end shows the image
        // was not scaled on its way to the server.
        Bitmap frame = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        String path = new Screenshot(frame).saveAsPng(new File(app.getCacheDir(), "screenshot.png"));

        // One queued reply is enough, since the upload makes a single request.
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        UploadApi api = new Retrofit.Builder().baseUrl(server.url("/"))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(UploadApi.class);
        String name = "u1_1700000000000_screenshot.png";
        // The target URL is passed to the listener, and the test expects the PUT to go to it.
        // blockingGet waits until the upload is done.
        new UploadService(api).upload(name, path, new UploadListener(server.url("/uploads/" + name).toString()))
                .blockingGet();

        RecordedRequest put = server.takeRequest();
        assertEquals("PUT /uploads/" + name, put.getMethod() + " " + put.getPath());
        assertEquals("image/png", put.getHeader("Content-Type"));
        // Decodes the body with ImageIO to show the bytes are a real PNG of the expected width and
        // height.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(put.getBody().readByteArray()));
        assertEquals(size, new Point(png.getWidth(), png.getHeight()));
    }
}

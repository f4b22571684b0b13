/*
 * Tests the media projection controller's consent flow against a TestScheduler and Robolectric's
 * activity shadows. A request from the service starts the consent activity, which the app's
 * injector links to the controller. The helper plays the system dialog's answer back to that
 * activity. A granted answer emits a projection, which is then used to check the size of the
 * virtual display that the screenshot library makes. A refused answer fails the request, and no
 * answer times it out on the test clock.
 */
package com.melrizo.androidutils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import app.connectivity.ServiceController;
import capture.Screenshot;
import com.google.common.collect.ImmutableMap;
import com.melrizo.androidutils.ui.MediaProjectionRequestActivity;
import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import eu.mirivo.screenshotty.internal.ScreenshotDelegate;
import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.util.concurrent.TimeUnit;
import javax.inject.Provider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import scheduling.AndroidSchedulerProvider;
import screenshot.ScreenshotManager;

@RunWith(RobolectricTestRunner.class)
public class MediaProjectionControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController service = new ServiceController(app) {};
    /**
     * Time on this clock moves only when advanceTimeBy is called, which the timeout test needs.
     */
    private final TestScheduler clock = new TestScheduler();
    private MediaProjectionController controller;

    @Before
    public void setUp() {
        // Sends the computation scheduler to the test clock. It must be set before the controller
        // is built so that its timeout uses the clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        controller = new MediaProjectionController(app, new AndroidSchedulerProvider());
        // The request calls below pass this same service, so it is registered first.
        controller.registerService(service);
        // The App's binding of the consent activity to the controller.
        AndroidInjector.Factory<?> factory = instance -> activity ->
                ((MediaProjectionRequestActivity) activity).setMediaProjectionController(controller);
        ImmutableMap<Class<?>, Provider<AndroidInjector.Factory<?>>> bindings =
                ImmutableMap.of(MediaProjectionRequestActivity.class, () -> factory);
        // Makes AndroidInjection on the consent activity call the factory above, which gives the
        // activity this test's controller.
        DaggerApplication_MembersInjector.injectAndroidInjector((DaggerApplication) app,
                DispatchingAndroidInjector_Factory.newInstance(bindings, ImmutableMap.of()));
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** Plays the system's consent dialog: answers the request the consent activity made. */
    private void answerConsent(int resultCode, Intent data) {
        // The request is expected to have already started the consent activity, so its intent is
        // taken from the app's recorded starts.
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(MediaProjectionRequestActivity.class, started).setup().get();
        ShadowActivity consent = shadowOf(activity);
        // Answers the request the activity started for a result. The activity must then finish.
        consent.receiveResult(consent.getNextStartedActivityForResult().intent, resultCode, data);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedConsentMirrorsTheDisplayAtItsSize() {
        TestObserver<MediaProjection> projection = controller.requestMediaProjection(service).test();
        // The extra carries a Binder as the projection token, which is enough for the shadow
        // projection manager to return a projection.
        answerConsent(Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder()));
        projection.assertValueCount(1);

        ScreenshotManager manager = new ScreenshotManager(new ScreenshotDelegate(app));
        TestObserver<Screenshot> shot = manager.makeScreenshot(projection.values().get(0)).test();
        // Runs the screenshot delegate's handler thread, which is where the virtual display is
        // created.
        shadowOf(manager.delegate.getState().handlerThread.getLooper()).idle();

        Point real = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(real);
        Display mirror = null;
        for (Display d : ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            // Picks the virtual display by its name. Its size must match the real size of the
            // default display.
            if ("screenshotty".equals(d.getName())) mirror = d;
        }
        assertNotNull(mirror);
        Point size = new Point();
        mirror.getRealSize(size);
        assertEquals(real, size);
        // Robolectric composes no frame into the mirror, so the capture waits for one.
        shadowOf(Looper.getMainLooper()).idle();
        shot.assertNoErrors().assertNoValues();
    }

    @Test
    public void refusedConsentFailsTheRequest() {
        TestObserver<MediaProjection> projection = controller.requestMediaProjection(service).test();
        answerConsent(Activity.RESULT_CANCELED, null);
        projection.assertErrorMessage("User denied screen capture");
    }

    @Test
    public void unansweredConsentTimesOutAfterFourSeconds() {
        TestObserver<MediaProjection> projection = controller.requestMediaProjection(service).test();
        // The request must still be pending at 3999 ms. It must fail exactly when the clock
        // reaches 4000 ms.
        clock.advanceTimeBy(3999, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        projection.assertNoErrors();
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        projection.assertErrorMessage("Request timeout");
    }
}

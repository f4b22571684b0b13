/*
 * Asks the user for screen capture consent and passes the answer to the injected
 * MediaProjectionController. onCreate injects dependencies and then opens the system consent
 * screen. onActivityResult either turns a grant into a MediaProjection for the controller or
 * reports a denial, and finishes the activity in both cases.
 */
package com.melrizo.androidutils.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import com.melrizo.androidutils.service.MediaProjectionController
import com.melrizo.optlog.EventCode
import com.melrizo.optlog.Level
import com.melrizo.optlog.Tag
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import io.reactivex.internal.disposables.DisposableHelper
import javax.inject.Inject
import app.logging.EventLogger
import dagger.internal.Preconditions

class MediaProjectionRequestActivity : Activity(), HasAndroidInjector {

  @Inject
  lateinit var injector: DispatchingAndroidInjector<Any>

  @Inject
  lateinit var mediaProjectionController: MediaProjectionController

  override fun onCreate(savedInstanceState: Bundle?) {
    // inject calls super.onCreate itself, and only after member injection, so the injected fields
    // are set before the base class runs; leaving this call out would skip super.onCreate
    // entirely.
    inject(savedInstanceState)
    EventLogger.logAt(Tag.NET, EventCode.RC_STATE, Level.DEBUG, "ev", "consent_ui", "to", "shown")

    val mediaProjectionManager =
      getSystemService(Context.MEDIA_PROJECTION_SERVICE) as
          MediaProjectionManager
    // onActivityResult checks for request code 1001; for any other code it does nothing but
    // finish.
    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1001)

  }

  override fun onDestroy() {
    super.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    EventLogger.logAt(Tag.NET, EventCode.RC_STATE, Level.DEBUG, "ev", "consent_ui", "to", "answered")
    if (requestCode == 1001) {
      if (resultCode == RESULT_OK && data != null) {
        val mediaProjectionManager =
          getSystemService(Context.MEDIA_PROJECTION_SERVICE) as
              MediaProjectionManager
        val mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)
        val controller = mediaProjectionController
        val projection = mediaProjection!!
        EventLogger.log(Tag.NET, EventCode.RC_STATE, "to", "projection_granted")
        // The controller state below is only written on the main thread; any other thread gets an
        // IllegalAccessException before anything is changed.
        if (Looper.getMainLooper() != Looper.myLooper()) {
          throw IllegalAccessException("The method can be called only on the main thread")
        }
        controller.mediaProjection = projection
        // Hand the granted projection to everyone waiting on the pending result.
        val pending = controller.screenshotResult
        pending?.setScreenshot(projection)
        controller.screenshotResult = null
        val requestObserver = controller.pendingObserver
        if (requestObserver != null) {
          DisposableHelper.dispose(requestObserver)
        }
        // The pending observer is disposed and the pending result cleared, so a later grant cannot
        // reach either of them again.
        controller.pendingObserver = null
      } else {
        // Reached when the user cancels and also when an OK result carries null data.
        mediaProjectionController.denyProjection(RuntimeException("User denied screen capture"))
      }
    }
    // Runs for every request code and outcome, so the activity always closes once the consent
    // screen returns.
    finish()
  }

  override fun androidInjector(): AndroidInjector<Any> = injector


  /**
   * Throws if the Application does not implement HasAndroidInjector; otherwise injects this
   * activity with the application's injector and then calls super.onCreate.
   */
  fun inject(savedInstanceState: Bundle?) {
    val application = application

    if (application !is HasAndroidInjector) {
      throw RuntimeException(application.javaClass.canonicalName + " does not implement " + HasAndroidInjector::class.java.canonicalName)
    } else {
      val injectorOwner = application
      val appInjector = injectorOwner.androidInjector()
      Preconditions.checkNotNull(appInjector, "%s.androidInjector() returned null", injectorOwner.javaClass)
      appInjector.inject(this)
      super.onCreate(savedInstanceState)
    }
  }
}

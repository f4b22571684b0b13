/*
 * Asks the user for screen-capture permission and hands the granted result to the App. onCreate
 * first injects dependencies through the application's injector, then launches the system capture
 * intent. onActivityResult receives the answer, stores the intent on the app, starts projection
 * and closes the activity. The injected app field is shared state, so injection must finish before
 * any result arrives. The other lifecycle methods only log.
 */
package com.melrizo.androidutils.ui

import injection.HasInjector

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

import checks.NullChecks

import com.melrizo.androidutils.App

import injector.Injector

import javax.inject.Inject

import logging.AppLogger

class MainActivity: Activity(), HasInjector {
    @Inject
    lateinit var androidInjector: Injector
    @Inject
    lateinit var app: App

    /**
     * Ties the capture request made in onCreate to its answer in onActivityResult; any other
     * request code is ignored there.
     */
    private val MEDIA_PROJECTION_REQUEST_ID = 1
    private val logTag = "MainActivity"

    override fun androidInjector() = androidInjector

    /**
     * Injects this activity before calling super.onCreate, so the lateinit fields are set before
     * the platform lifecycle goes on; throws RuntimeException when the application does not
     * implement HasInjector.
     */
    fun injectDependencies(savedInstanceState: Bundle?) {
        val application = application
        if (application !is HasInjector) {
            throw RuntimeException(
                application.javaClass.canonicalName + " does not implement " + HasInjector::class.java.canonicalName
            )
        } else {
            val dependencyProvider = application
            val injector = dependencyProvider.androidInjector()
            NullChecks.checkNotNull(
                injector,
                "%s.androidInjector() returned null",
                dependencyProvider.javaClass as Class<*>
            )
            injector.inject(this)
            super.onCreate(savedInstanceState)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MEDIA_PROJECTION_REQUEST_ID) {
            AppLogger.info(logTag, "onActivityResult::MEDIA_PROJECTION_REQUEST_ID resultCode: $resultCode")
            // A null result intent leaves projection unstarted, yet the activity still finishes
            // below.
            data?.let {
                app.projectionData = it
                app.startProjection(0L)
            }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run first, because it also performs super.onCreate, which this method does not call
        // again.
        injectDependencies(savedInstanceState)

        AppLogger.info(logTag, "onCreate")

        val mediaProjectionManager =
            getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // call for the projection manager
        // this will trigger the dialog
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), MEDIA_PROJECTION_REQUEST_ID)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.info(logTag, "onDestroy")
    }

    override fun onPause() {
        super.onPause()
        AppLogger.debug(logTag, "onPause")
    }

    override fun onResume() {
        super.onResume()
        AppLogger.debug(logTag, "onResume")
    }

    override fun onStart() {
        super.onStart()
        AppLogger.debug(logTag, "onStart")
    }

    override fun onStop() {
        super.onStop()
        AppLogger.debug(logTag, "onStop")
    }
}

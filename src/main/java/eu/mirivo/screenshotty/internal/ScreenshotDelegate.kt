/*
 * Starts a screen capture for a MediaProjection and hands each caller a result that follows one
 * shared pending capture. makeScreenshot reads the display's real size and density into a
 * DisplayInfo, starts the shared background HandlerThread on first use, posts a CaptureTask to its
 * looper and stores the pending ScreenshotResult in CaptureState. While that pending result is
 * set, later calls skip all of this and only subscribe to it.
 */
package eu.mirivo.screenshotty.internal

import android.content.Context
import android.graphics.Point
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.WindowManager
import capture.CaptureState
import capture.Screenshot
import display.DisplayInfo
import app.screenshot.ScreenshotResult

/**
 * Executes the core screenshot logic.
 */
class ScreenshotDelegate(context: Context) {

	/**
	 * The state passed to every CaptureTask: it carries the context, a main-looper handler, the
	 * background thread and the pending result.
	 */
	val state = CaptureState().apply {
		this.context = context
		mainHandler = Handler(Looper.getMainLooper())
	}

	/**
	 * Takes a screenshot of the current screen. Must be called on the main thread.
	 */
	@Throws(IllegalAccessException::class)
	fun makeScreenshot(projection: MediaProjection): ScreenshotResult<Screenshot> {
		if (Looper.getMainLooper() != Looper.myLooper()) {
			throw IllegalAccessException("The method can be called only on the main thread")
		}
		// A set pendingResult means a capture is under way, so no new display read or task
		// happens.
		var pending = state.pendingResult
		if (pending == null) {
			val context = state.context
			val displayInfo = DisplayInfo()
			val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
			val display = windowManager.defaultDisplay!!
			val point = Point()
			// getRealSize gives the full display size, including areas the system bars take,
			// unlike getSize.
			display.getRealSize(point)
			displayInfo.width = point.x
			displayInfo.height = point.y
			displayInfo.densityDpi = context.resources.displayMetrics.densityDpi
			pending = ScreenshotResult()
			if (Looper.getMainLooper() != Looper.myLooper()) {
				throw IllegalAccessException("The method can be called only on the main thread")
			}
			// capture work runs on a dedicated background thread
			var thread = state.handlerThread
			// The thread is created once and kept in the state, so later captures reuse its
			// looper.
			if (thread == null) {
				thread = HandlerThread("screenshotty")
				thread.start()
				state.handlerThread = thread
			}
			val handler = Handler(thread.looper)
			handler.postDelayed(CaptureTask(state, projection, displayInfo, handler), 0L)
			state.pendingResult = pending
		}
		val result = ScreenshotResult<Screenshot>()
		// Each call gets its own result, fed through setScreenshot or setFailure from the shared
		// pending one.
		pending.subscribe(result::setScreenshot, result::setFailure)
		return result
	}
}

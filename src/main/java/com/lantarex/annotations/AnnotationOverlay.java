/*
 * Draws the published annotations in a full-screen window laid over the display. addOverlayView
 * builds one OverlayView and adds it through the WindowManager, keeping it in a shared static
 * field so that later adds do nothing until removeOverlayView clears it. invalidate asks that view
 * to redraw from any thread. Each onDraw then reads the current Annotations array and strokes
 * every line-sequence path with its own width and colour. If adding fails with a bad token, the
 * window type is switched once between system and application overlay and the add is retried.
 */
package com.lantarex.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

class AnnotationOverlay {
    public static final String WINDOW_SERVICE = "window";
    private static final String TAG = "AnnotationOverlay";
    /**
     * The one overlay currently added, or null. It is volatile so that invalidate and
     * removeOverlayView on other threads see the latest value.
     */
    private static volatile View overlayView = null;

    public static final class OverlayView extends View {
        /**
         * SRC mode makes a stroke replace the pixels under it, alpha included, instead of
         * compositing over them.
         */
        private final Xfermode SRC;
        private final Paint mAnnotationPaint;

        public OverlayView(Context context) {
            super(context);
            this.SRC = new PorterDuffXfermode(PorterDuff.Mode.valueOf("SRC"));
            // A single Paint is reused for every annotation, so each draw must set the width,
            // colour and transfer mode again before stroking.
            this.mAnnotationPaint = new Paint();
            this.mAnnotationPaint.setStrokeCap(Paint.Cap.ROUND);
            this.mAnnotationPaint.setStrokeJoin(Paint.Join.ROUND);
            this.mAnnotationPaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Takes one array reference for the whole frame, so an array published mid-draw is seen
         * only at the next redraw.
         */
        @Override // android.view.View
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Annotation annotation : Annotations.getAnnotations()) {
                switch (annotation.getType()) {
                    case LINE_SEQUENCE:
                        LineSequenceAnnotation lineSequenceAnnotation = (LineSequenceAnnotation) annotation;
                        this.mAnnotationPaint.setStrokeWidth(lineSequenceAnnotation.getWidth());
                        this.mAnnotationPaint.setColor(lineSequenceAnnotation.getColour());
                        // A null xfermode gives normal source-over blending. With SRC, a colour
                        // with zero alpha clears the pixels under the stroke instead of leaving
                        // them.
                        if (annotation.applyByBlending()) {
                            this.mAnnotationPaint.setXfermode(null);
                        } else {
                            this.mAnnotationPaint.setXfermode(this.SRC);
                        }
                        canvas.drawPath(lineSequenceAnnotation.getPath(), this.mAnnotationPaint);
                        break;
                }
            }
        }
    }

    /**
     * Uses the default full-screen parameters, and 0 marks a first attempt so that a bad-token
     * failure can retry once.
     */
    public static void addOverlayView(Context context) {
        addOverlayView(context, 0, null);
    }

    /**
     * Sizes the window to the display's real size, including system decoration areas, and pins it
     * to the top-left so it covers the whole screen. The flags keep it from taking focus or
     * touches, so input reaches the windows below.
     */
    private static final WindowManager.LayoutParams getOverlayLayoutParams(WindowManager windowManager) {
        Point point = new Point();
        windowManager.getDefaultDisplay().getRealSize(point);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(point.x, point.y, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        return layoutParams;
    }

    /**
     * postInvalidate queues a redraw on the view's UI thread, so annotation publishers can call
     * this from any thread. It does nothing when no overlay is added.
     */
    public static void invalidate() {
        View view = overlayView;
        if (view != null) {
            view.postInvalidate();
        }
    }

    /**
     * Does nothing when no overlay is added. Otherwise it removes the view and clears the field so
     * a later add can create a new one.
     */
    public static void removeOverlayView(Context context) {
        View view = overlayView;
        if (view != null) {
            ((WindowManager) context.getSystemService(WINDOW_SERVICE)).removeView(view);
            overlayView = null;
        }
    }

    /**
     * i counts attempts: 0 on the first call and 1 on the retry, which blocks any further retry. A
     * caller's layoutParams object is used as given and may have its type changed by the retry.
     */
    public static void addOverlayView(Context context, int i, WindowManager.LayoutParams layoutParams) {
        // Only one overlay exists at a time, and calls while one is added are ignored.
        if (overlayView != null) {
            return;
        }
        WindowManager.LayoutParams params = layoutParams;
        try {
            OverlayView view = new OverlayView(context);
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            if (params == null) {
                params = getOverlayLayoutParams(windowManager);
            }
            windowManager.addView(view, params);
            // Stored only after addView succeeds, so a failed add leaves the field null and a
            // later call can try again.
            overlayView = view;
            Log.d(TAG, "added annotation overlay view");
        } catch (SecurityException e) {
            // A SecurityException is logged at info level and is not retried.
            Log.i(TAG, "annotation overlay disallowed: " + e);
        } catch (WindowManager.BadTokenException e) {
            // Retries once with the other window type. For example, a first failure with
            // TYPE_SYSTEM_OVERLAY switches to TYPE_APPLICATION_OVERLAY and calls again with i = 1.
            // A failure on that second call is only logged.
            if (i == 0 && params != null) {
                Log.e(TAG, "annotation add overlay failed (bad token): " + e);
                if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                } else {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                Log.i(TAG, String.format("annotation type retry: " + params.type, new Object[0]));
                addOverlayView(context, 1, params);
            } else {
                Log.e(TAG, "adding overlay failed (bad token): " + e);
            }
        } catch (Throwable th) {
            // Every other failure is logged and swallowed, so no exception leaves this method.
            Log.e(TAG, "adding overlay failed: " + th);
        }
    }
}

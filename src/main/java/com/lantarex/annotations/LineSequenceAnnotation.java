/*
 * Builds an annotation whose geometry is one Path joining a run of points in order, drawn with a
 * stroke width.
 */
package com.lantarex.annotations;

import android.graphics.Path;

class LineSequenceAnnotation extends Annotation {
    private Path path;
    private int width;

    /**
     * points holds x,y pairs. For example, {10,20, 30,40, 50,60} moves to (10,20) and then draws
     * lines to (30,40) and (50,60). The array needs at least two values and an even length.
     */
    private LineSequenceAnnotation(long ownerId, int colour, boolean applyByBlending, int width, float[] points) {
        super(Annotation.AnnotationType.LINE_SEQUENCE, ownerId, colour, applyByBlending);
        this.width = width;
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            path.lineTo(points[index], points[index + 1]);
        }
        this.path = path;
    }

    public Path getPath() {
        return this.path;
    }

    public int getWidth() {
        return this.width;
    }
}

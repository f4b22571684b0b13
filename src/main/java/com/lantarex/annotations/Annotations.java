/*
 * Keeps the current annotations as one shared array: a publisher swaps in a whole new array, and
 * readers such as the overlay draw take whichever array is current.
 */
package com.lantarex.annotations;

class Annotations {
    private static volatile Annotation[] annotations = new Annotation[0];
    private static final Object lock = new Object();

    public static Annotation[] getAnnotations() {
        Annotation[] annotationArr;
        synchronized (lock) {
            annotationArr = annotations;
        }
        return annotationArr;
    }

    public static void publishAnnotations(Annotation[] annotationArr) {
        synchronized (lock) {
            annotations = annotationArr;
        }
    }
}

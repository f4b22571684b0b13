package callback;

import java.util.concurrent.CountDownLatch;

/** The end of an UpdateEngine apply: keeps the engine's error code, then opens the latch. */
public final class DoneListener {
    public final int[] code;
    public final CountDownLatch latch;

    public DoneListener(int[] code, CountDownLatch latch) {
        this.code = code;
        this.latch = latch;
    }

    public void invoke(int errorCode) {
        code[0] = errorCode;
        latch.countDown();
    }
}

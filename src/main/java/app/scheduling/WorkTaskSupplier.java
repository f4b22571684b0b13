package app.scheduling;

import app.logging.HmacKey;
import com.melrizo.optlog.OptLogger;
import com.melrizo.androidutils.App;
import kotlin.ResultKt;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;

/**
 * Supplies a value on demand; the task id selects what is built from the held object.
 */
public final class WorkTaskSupplier {

    public final int taskId;
    public final Object data;

    public WorkTaskSupplier(int id, Object extra) {
        this.taskId = id;
        this.data = extra;
    }

    /**
     * Nothing is cached: every call repeats its case's work.
     */
    public final Object get() {
        final Object target = this.data;

        // A mismatched data type throws ClassCastException.
        switch (this.taskId) {
            case 4: {
                final App app = (App) target;

                return App.createLazyValue(app);
            }

            case 6: {
                // initializes the key class before the salt is loaded
                char[] alphabet = HmacKey.HEX_DIGITS;
                OptLogger optLogger = (OptLogger) target;

                final File root = optLogger.config.dir;
                try {
                    File saltFile = new File(root, "salt.bin");

                    final byte[] raw;
                    // A stored salt is reused only when it is exactly 32 bytes; any other size is
                    // replaced by a new random salt written over the file.
                    if (saltFile.isFile() && saltFile.length() == 32) {
                        raw = kotlin.io.FilesKt.readBytes(saltFile);
                    } else {
                        raw = new byte[32];
                        new SecureRandom().nextBytes(raw);

                        // The result is ignored; if the directory can't be made, opening the
                        // stream throws and the outer catch takes over.
                        root.mkdirs();

                        FileOutputStream fos = new FileOutputStream(saltFile);
                        // The stream is closed on both paths, and a write failure is handed to the
                        // close and then rethrown.
                        try {
                            fos.write(raw);
                        } catch (Throwable t) {
                            kotlin.io.CloseableKt.closeFinally(fos, t);
                            throw t;
                        }
                        kotlin.io.CloseableKt.closeFinally(fos, null);

                        // only the owner may read the salt
                        try {
                            saltFile.setReadable(false, false);
                            saltFile.setReadable(true, true);
                        } catch (Throwable t2) {
                            // A permission failure is swallowed; the written salt is still used.
                            ResultKt.createFailure(t2);
                        }
                    }

                    return new HmacKey(raw);
                } catch (Throwable t3) {
                    // falls back to a fresh salt that is not stored
                    final byte[] raw = new byte[32];
                    // This key differs on every call, so values derived from it won't match those
                    // from a stored salt.
                    new SecureRandom().nextBytes(raw);

                    return new HmacKey(raw);
                }
            }

            default:
                throw new IllegalArgumentException("unknown task " + this.taskId);
        }
    }

}

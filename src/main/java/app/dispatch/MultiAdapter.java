package app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The OTA phase store (the merged class's kind 26): the SharedPreferences file "system_ota" in
 * delegate. The library kinds that shared this class are in MultiAdapterLibraryKinds (not built).
 */
public class MultiAdapter {
    public static volatile Runnable flushTarget;
    public final int kind;
    public final Object delegate;

    public MultiAdapter(Context context) {
        this.kind = 26;
        this.delegate = context.getSharedPreferences("system_ota", Context.MODE_PRIVATE);
    }

    public static void flush() {
        try {
            // The volatile field is read once, so a concurrent change to null between the check
            // and the call can't cause a NullPointerException. Any failure of refresh is
            // swallowed.
            Runnable target = flushTarget;
            if (target != null) {
                target.run();
            }
        } catch (Throwable unused) {
            // best effort only
        }
    }

    /**
     * Records a new cycle target and resets the retry state when the target changes.
     */
    public void setCycleTarget(String target) {
        // An empty target is ignored and leaves the stored state alone.
        if (target.isEmpty()) {
            return;
        } else {
            // Check if same target
            String stored = ((SharedPreferences)this.delegate).getString("cycle_target", "");
            String current = stored != null ? stored : "";
            // The same target is a no-op, so slot_retry and the failure details survive repeated
            // calls. Only a new target resets slot_retry to 0 and clears fail_reason,
            // target_incremental and slot_before, all in one edit.
            if (target.equals(current)) return;
            ((SharedPreferences)this.delegate).edit().putString("cycle_target", target).putInt("slot_retry", 0).remove("fail_reason").remove("target_incremental").remove("slot_before").apply();
        }
    }

    public String getPhase() {
        // A missing phase reads as "idle".
        String phase = ((SharedPreferences)this.delegate).getString("phase", "idle");
        return phase != null ? phase : "idle";
    }

    public void setPhase(String phase, String reason, boolean increment) {
        // Phase and timestamp are always written; a null reason leaves the previous fail_reason in
        // place. With increment, slot_retry becomes the stored count plus one, starting from 0,
        // e.g. 2 becomes 3. All changes go out in one apply, then flush() asks the current
        // flushTarget to refresh.
        android.content.SharedPreferences.Editor editor = ((SharedPreferences)this.delegate).edit().putString("phase", phase).putLong("phase_ts", System.currentTimeMillis());
        if (reason != null) editor = editor.putString("fail_reason", reason);
        if (increment) editor = editor.putInt("slot_retry", ((SharedPreferences)this.delegate).getInt("slot_retry", 0) + 1);
        editor.apply();
        flush();
    }

    public void setPhase(String phase) {
        ((SharedPreferences)this.delegate).edit().putString("phase", phase).putLong("phase_ts", System.currentTimeMillis()).apply();
        flush();
    }
}

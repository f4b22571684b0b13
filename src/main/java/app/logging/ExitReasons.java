package app.logging;

import java.util.Set;

public abstract class ExitReasons {

    /**
     * Six of the names reasonName can return; every other reason falls outside this set.
     */
    public static final Set knownReasons;

    static {
        knownReasons = kotlin.collections.ArraysKt.toSet(new String[]{"crash", "crash_native", "anr", "low_memory", "excessive_resource", "init_failure"});
    }

    /**
     * Codes 1 to 16 map to names; 0, negatives and anything above 16 give "unknown".
     */
    public static String reasonName(int i) {
        String str;
        switch (i) {
            case 1:
                str = "exit_self";
                break;
            case 2:
                str = "signaled";
                break;
            case 3:
                // These strings must match knownReasons exactly; renaming one here drops it from
                // that set.
                str = "low_memory";
                break;
            case 4:
                str = "crash";
                break;
            case 5:
                str = "crash_native";
                break;
            case 6:
                str = "anr";
                break;
            case 7:
                str = "init_failure";
                break;
            case 8:
                str = "permission_change";
                break;
            case 9:
                str = "excessive_resource";
                break;
            case 10:
                str = "user_requested";
                break;
            case 11:
                str = "user_stopped";
                break;
            case 12:
                str = "dependency_died";
                break;
            case 13:
                str = "other";
                break;
            case 14:
                str = "freezer";
                break;
            case 15:
                str = "package_state_change";
                break;
            case 16:
                str = "package_updated";
                break;
            default:
                str = "unknown";
                break;
        }
        return str;
    }
}

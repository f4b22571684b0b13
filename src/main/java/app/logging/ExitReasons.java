/*
 * Turns a numeric process-exit reason into a lowercase name and keeps a fixed set of names. Every
 * name in knownReasons (crash, crash_native, anr, low_memory, excessive_resource, init_failure) is
 * one that reasonName can return, for the values 4, 5, 6, 3, 9 and 7.
 */
package app.logging;

import java.util.Set;

public abstract class ExitReasons {

    public static final Set knownReasons;

    static {
        knownReasons = kotlin.collections.ArraysKt.toSet(new String[]{"crash", "crash_native", "anr", "low_memory", "excessive_resource", "init_failure"});
    }

    public static String reasonName(int reason) {
        String name;
        // Only 1 through 16 have names. For example, 6 gives "anr", which is in knownReasons,
        // while 1 gives "exit_self", which is not.
        switch (reason) {
            case 1:
                name = "exit_self";
                break;
            case 2:
                name = "signaled";
                break;
            case 3:
                name = "low_memory";
                break;
            case 4:
                name = "crash";
                break;
            case 5:
                name = "crash_native";
                break;
            case 6:
                name = "anr";
                break;
            case 7:
                name = "init_failure";
                break;
            case 8:
                name = "permission_change";
                break;
            case 9:
                name = "excessive_resource";
                break;
            case 10:
                name = "user_requested";
                break;
            case 11:
                name = "user_stopped";
                break;
            case 12:
                name = "dependency_died";
                break;
            case 13:
                name = "other";
                break;
            case 14:
                name = "freezer";
                break;
            case 15:
                name = "package_state_change";
                break;
            case 16:
                name = "package_updated";
                break;
            // Zero, negative numbers and anything above 16 all fall back to "unknown".
            default:
                name = "unknown";
                break;
        }
        return name;
    }
}

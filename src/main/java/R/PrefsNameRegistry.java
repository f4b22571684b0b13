/*
 * Holds one static, insertion-ordered set shared process-wide; a LinkedHashSet is not synchronized
 * itself.
 */
package R;

import java.util.LinkedHashSet;

public abstract class PrefsNameRegistry {

    public static final LinkedHashSet registry = new LinkedHashSet<>();
}

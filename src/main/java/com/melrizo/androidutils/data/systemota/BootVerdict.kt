package com.melrizo.androidutils.data.systemota

/** What a boot says of the OTA staged or applying before it (RebootCompleteReceiver). */
enum class BootVerdict {
    /** No OTA was staged or applying. */
    NONE,
    /** The device runs the target build on the other slot. */
    DONE,
    /** A staged update booted back into the old slot. */
    SLOT_FALLBACK,
    /** The apply was cut off by the reboot. */
    APPLY_INTERRUPTED,
}

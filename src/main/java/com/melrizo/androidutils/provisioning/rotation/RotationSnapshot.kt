/*
 * Records one applied configuration for an SSID: its apply time, raw JSON payload, and whether it
 * was a first install or a rotation.
 */
package com.melrizo.androidutils.provisioning.rotation

data class RotationSnapshot(
    val ssid: String,
    val appliedAt: Long,
    val payloadJson: String,
    val transition: Transition,
) {
    /**
     * wireValue is the string form that fromWire matches against.
     */
    enum class Transition(val wireValue: String) {
        FIRST_INSTALL("firstInstall"),
        ROTATED("rotated"),
        ;

        companion object {
            // Anything other than "rotated" (including null) maps to FIRST_INSTALL.
            fun fromWire(s: String?): Transition =
                if (s == ROTATED.wireValue) ROTATED else FIRST_INSTALL
        }
    }
}

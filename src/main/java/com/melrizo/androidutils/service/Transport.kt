package com.melrizo.androidutils.service

/** How the secure link's tunnel reaches its server: UDP directly, or TCP through the relay. */
enum class Transport { UDP, TCP }

/** The transport setting: AUTO moves between UDP and the TCP relay as the health check decides. */
enum class TransportMode { AUTO, UDP, TCP }

/** A transport decision of the health check, carried out by SecureLinkController.onTransportAction. */
enum class TransportAction { NONE, COMMIT_UDP, PROBE_UDP, REVERT_TO_TCP, REVERT_TO_UDP, SWITCH_TO_TCP }

package com.melrizo.androidutils.helper

/** A failed enterprise Wi-Fi step, carrying the status to report. */
class EnterpriseWifiException(val status: EnterpriseWifiStatus, message: String) : Exception(message)

package com.melrizo.androidutils.service

import android.app.AlarmManager
import android.content.Context

import com.melrizo.androidutils.data.entity.Timezone
import logging.AppLogger
import utils.AppUtils
import utils.ShellUtils

// Only ids made of these characters are passed on to the shell command.
private val SAFE_TIMEZONE_ID = Regex("[A-Za-z0-9_+\\-/]+")

class AutoDetectTimezoneSetTimezone(private val service: TimezoneService) : (Timezone) -> Any {
    override fun invoke(timezone: Timezone): Any {
        val timezoneId = timezone.timeZoneId
        if (timezoneId != null) {
            val context: Context = service.context
            AppLogger.log("Helper", "setTimezone " + timezoneId)
            // An exception here leads to the shell fallback instead of ending the call.
            try {
                (context.getSystemService("alarm") as AlarmManager).setTimeZone(timezoneId)
            } catch (e: Exception) {
                e.printStackTrace()
                // Fall back to setting the time zone through the alarm system service from the shell.
                if (SAFE_TIMEZONE_ID.matches(timezoneId)) {
                    ShellUtils.execute(arrayOf("service call alarm 3 s16 " + timezoneId))
                }
            }
            // Runs even when both attempts fail or the fallback is skipped; commit writes
            // synchronously, so the flag is cleared before listeners are notified.
            service.preferences.store.sharedPreferences.edit().putBoolean("SETUP_TIMEZONE", false).commit()
            AppUtils.notifyTimezoneChanged(service.context)
        } else {
            // A null id counts as failure; the flag is left unchanged and nothing is notified.
            service.onAutoDetectFailed()
        }
        AppLogger.log(service.tag, "autoDetectTimezoneInternal timezone: $timezone")
        return Unit
    }
}

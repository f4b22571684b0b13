package com.melrizo.androidutils

import android.app.admin.DeviceAdminReceiver

/** The device-admin component the app is Device Owner through. */
class AdminReceiver : DeviceAdminReceiver()

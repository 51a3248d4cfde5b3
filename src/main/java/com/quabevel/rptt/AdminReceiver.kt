package com.quabevel.rptt

import android.app.admin.DeviceAdminReceiver

/**
 * Device admin receiver; it adds no behaviour of its own.
 */
class AdminReceiver : DeviceAdminReceiver()

/*
 * Holds a device id, SDK version and nullable MAC address, printed one per line.
 */
package com.elvalio.deviceinfo.model

class DeviceInfo(var deviceId: String, var androidSDKVersion: Int, var macAddress: String?) {
    override fun toString(): String {
        return "deviceId: $deviceId, \nandroidSDKVersion: $androidSDKVersion, \nmacAddress: $macAddress\n"
    }
}

/*
 * Bundles the SIM and account lists with one device record; toString embeds each part's own text.
 */
package com.elvalio.deviceinfo.model

import java.util.ArrayList

class AllInfo(var simInfo: ArrayList<SIMInfo>, var deviceInfo: DeviceInfo, var accountInfo: ArrayList<AccountInfo>) {
    override fun toString(): String {
        return "simInfo: $simInfo, \ndeviceInfo: $deviceInfo, \naccountInfo: $accountInfo"
    }
}

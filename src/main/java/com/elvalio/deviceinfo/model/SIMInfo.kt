/*
 * Holds one SIM's port, country, operator, MCC and MNC codes, IMEI, serial, number and signal
 * strength; only simPort and signalStrength are non-null Ints.
 */
package com.elvalio.deviceinfo.model

class SIMInfo(var simPort: Int, var countryIso: String?, var operatorName: String?, var mcc: String?, var mnc: String?, var imei: String?, var simSerial: String?, var simNumber: String?, var signalStrength: Int) {
    override fun toString(): String {
        return "[simPort: $simPort,\ncountryIso: $countryIso,\noperatorName: $operatorName,\nmcc: $mcc,\nmnc: $mnc,\nimei: $imei,\nsimSerial: $simSerial,\nsimNumber: $simNumber,\nsignalStrength: $signalStrength]"
    }
}

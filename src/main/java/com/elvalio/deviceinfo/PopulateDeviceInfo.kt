/*
 * Gathers telephony, device and account details for the current phone into model objects, gating
 * each sensitive read on a runtime permission check and on the Android version. loadAllInfo calls
 * loadSimInfo, loadDeviceInfo and loadAccountInfo in that order and wraps their three results in
 * one AllInfo. loadSimInfo builds one entry per active subscription through SubscriptionManager
 * when it can; otherwise it builds a single slot-0 entry from TelephonyManager's default values.
 * Most individual reads sit in their own try blocks, so a read that throws leaves its field at the
 * default instead of dropping the entry. The object keeps no state, and every call queries the
 * system services afresh.
 */
package com.elvalio.deviceinfo

import android.Manifest
import android.accounts.AccountManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.elvalio.deviceinfo.model.AccountInfo
import com.elvalio.deviceinfo.model.AllInfo
import com.elvalio.deviceinfo.model.DeviceInfo
import com.elvalio.deviceinfo.model.SIMInfo

object PopulateDeviceInfo {
    /**
     * All three loaders run even when an earlier one yields empty results. loadAccountInfo goes
     * last and, on Android 7.0 and above, also starts an activity, so calling this has a visible
     * side effect.
     */
    fun loadAllInfo(context: Context): AllInfo {
        val simInfo = loadSimInfo(context)
        val deviceInfo = loadDeviceInfo(context)
        val accountInfo = loadAccountInfo(context)
        return AllInfo(simInfo, deviceInfo, accountInfo)
    }

    /**
     * On both fallback paths the list holds exactly one entry. On the subscription path it holds
     * one entry per active subscription, which is none when the returned list is empty.
     */
    fun loadSimInfo(context: Context): ArrayList<SIMInfo> {
        val simInfo = ArrayList<SIMInfo>()
        val tManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Android 6.0 and above take the SubscriptionManager path. Older versions go to the final
        // else, which reads only the default SIM.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            //dual SIM
            val subscriptionManager = context.applicationContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // Stays null when READ_PHONE_STATE is not granted or when the manager returns null.
            // Either case routes control to the single-SIM fallback below.
            var activeSubscriptionInfoList: List<SubscriptionInfo>? = null

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                activeSubscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
            }

            if (null != activeSubscriptionInfoList) {
                for (subscriptionInfo in activeSubscriptionInfoList) {
                    // simSlotIndex serves both as the reported slot and as the index into the
                    // registered-cell list further down.
                    val simSlot = subscriptionInfo.simSlotIndex
                    val operatorName = subscriptionInfo.carrierName.toString()
                    // Empty strings, not null, remain if the MCC and MNC reads throw. From Android
                    // 11 the string getters are used; below that the integer getters are turned
                    // into text.
                    var mcc: String? = ""
                    var mnc: String? = ""
                    try {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            mcc = subscriptionInfo.mccString
                            mnc = subscriptionInfo.mncString
                        } else {
                            mcc = subscriptionInfo.mcc.toString()
                            mnc = subscriptionInfo.mnc.toString()
                        }
                    } catch (e: Exception) {
                    }
                    val countryISO = subscriptionInfo.countryIso
                    // Stays null on Android 8.0 and above, and also when getDeviceId throws, for
                    // example without the needed permission.
                    var imeiNo: String? = null
                    try {
                        //IMEI is only read below Android 8.0
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            imeiNo = tManager.getDeviceId(subscriptionInfo.simSlotIndex)
                        }
                    } catch (e: Exception) {
                    }

                    // If reading iccId throws, simSerialNo stays null.
                    var simSerialNo: String? = null
                    try {
                        simSerialNo = subscriptionInfo.iccId
                    } catch (e: Exception) {
                    }

                    var simNumber: String? = ""
                    try {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
                            == PackageManager.PERMISSION_GRANTED
                        ) {
                            simNumber = subscriptionInfo.number
                            if (TextUtils.isEmpty(simNumber)) {
                                // From Android 7.0 line 1 is read for this subscription, not the default one.
                                simNumber = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) tManager.createForSubscriptionId(subscriptionInfo.subscriptionId) else tManager).line1Number
                            }
                        }
                    } catch (e: Exception) {
                    }

                    //signal strength
                    var strength: Int = 1000
                    // strength ends as one of three kinds of value. It is 0 when the carrier name
                    // equals "No service" in any letter case, or when the registered cell is none
                    // of the four listed types. It is the cell's dBm reading otherwise. It is 1000
                    // when location permission is missing or when any step throws.
                    try {
                        strength = if ("No service".equals(operatorName, ignoreCase = true)) {
                            0
                        } else if (ActivityCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                            == PackageManager.PERMISSION_GRANTED
                        ) {
                            // The registered cells, one per radio in slot order, are indexed by the
                            // SIM slot; neighbouring cells are left out. If the list is null or has
                            // no cell for the slot, the exception is caught and strength keeps its
                            // default of 1000.
                            val cellInfo = tManager.allCellInfo.filter { it.isRegistered }[subscriptionInfo.simSlotIndex]
                            // Each CellInfo subclass returns its own strength type, so dbm is read
                            // branch by branch. Any other subclass yields 0.
                            if (cellInfo is CellInfoLte) {
                                cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoGsm) {
                                cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoCdma) {
                                cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoWcdma) {
                                cellInfo.cellSignalStrength.dbm
                            } else {
                                0
                            }
                        } else {
                            1000
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // An entry is added for every subscription even when all optional reads
                    // failed, so the list length matches the subscription count.
                    simInfo.add(
                        SIMInfo(
                            simSlot,
                            countryISO,
                            operatorName,
                            mcc,
                            mnc,
                            imeiNo,
                            simSerialNo,
                            simNumber,
                            strength
                        )
                    )
                }
            } else {
                //dual sim, but showing just single one
                val simSlot = 0
                // Every value here comes from the default TelephonyManager and is reported under
                // slot 0.
                val operatorName = tManager.networkOperatorName
                var mcc = ""
                var mnc = ""
                val networkOperator = tManager.networkOperator
                // networkOperator holds the MCC followed by the MNC, so "12345" splits into "123"
                // and "45". A null or empty value leaves both as empty strings.
                if (!TextUtils.isEmpty(networkOperator)) {
                    mcc = networkOperator.substring(0, 3)
                    mnc = networkOperator.substring(3)
                }
                val countryISO = tManager.networkCountryIso

                var imeiNo: String? = null
                try {
                    //IMEI is only read below Android 8.0
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        imeiNo = tManager.deviceId
                    }
                } catch (e: Exception) {
                }

                var simSerialNo: String? = null
                try {
                    simSerialNo = tManager.simSerialNumber
                } catch (e: Exception) {
                }

                // Unlike the subscription path, either READ_PHONE_NUMBERS or READ_PHONE_STATE is
                // enough here before line1Number is read.
                var simNumber: String? = ""
                try {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
                        == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        simNumber = tManager.line1Number
                    }
                } catch (e: Exception) {
                }

                //signal strength
                var strength: Int = 1000
                // Uses the same mapping to 0, dBm or 1000 as the subscription loop. Because the
                // slot is fixed at 0, the first registered cell is the one taken.
                try {
                    strength = if ("no service".equals(operatorName, ignoreCase = true)) {
                        0
                    } else if (ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            //only first sim
                            val cellInfo = tManager.allCellInfo.filter { it.isRegistered }[simSlot]
                            if (cellInfo is CellInfoLte) {
                                cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoGsm) {
                                cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoCdma) {
                                cellInfo.cellSignalStrength.dbm
                            } else if (cellInfo is CellInfoWcdma) {
                                cellInfo.cellSignalStrength.dbm
                            } else {
                                0
                            }
                        } else {
                            1000
                        }
                    } else {
                        1000
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                simInfo.add(
                    SIMInfo(
                        simSlot,
                        countryISO,
                        operatorName,
                        mcc,
                        mnc,
                        imeiNo,
                        simSerialNo,
                        simNumber,
                        strength
                    )
                )
            }
        } else {
            // Below Android 6.0 only the default SIM is read, with the same steps and defaults as
            // the single-SIM fallback above.
            val simSlot = 0
            val operatorName = tManager.networkOperatorName
            var mcc = ""
            var mnc = ""
            val networkOperator = tManager.networkOperator
            if (!TextUtils.isEmpty(networkOperator)) {
                // The same split as above: "12345" gives MCC "123" and MNC "45". A null or empty
                // operator string keeps both empty.
                mcc = networkOperator.substring(0, 3)
                mnc = networkOperator.substring(3)
            }

            val countryISO = tManager.networkCountryIso

            var imeiNo: String? = null
            try {
                //IMEI is only read below Android 8.0
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    imeiNo = tManager.deviceId
                }
            } catch (e: Exception) {
            }

            var simSerialNo: String? = null
            try {
                simSerialNo = tManager.simSerialNumber
            } catch (e: Exception) {
            }

            // Either of the two phone permissions allows reading line1Number. With neither
            // granted, the entry reports "".
            var simNumber: String? = ""
            try {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
                    == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    simNumber = tManager.line1Number
                }
            } catch (e: Exception) {
            }

            //signal strength
            var strength: Int = 1000
            try {
                strength = if ("no service".equals(operatorName, ignoreCase = true)) {
                    0
                } else if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    // Below Android 4.3 the cell list is not read and 1000 is reported.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        //only first sim
                        val cellInfo = tManager.allCellInfo.filter { it.isRegistered }[simSlot]
                        if (cellInfo is CellInfoLte) {
                            cellInfo.cellSignalStrength.dbm
                        } else if (cellInfo is CellInfoGsm) {
                            cellInfo.cellSignalStrength.dbm
                        } else if (cellInfo is CellInfoCdma) {
                            cellInfo.cellSignalStrength.dbm
                        } else if (cellInfo is CellInfoWcdma) {
                            cellInfo.cellSignalStrength.dbm
                        } else {
                            0
                        }
                    } else {
                        1000
                    }
                } else {
                    1000
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The result on this path always has exactly one entry, for slot 0.
            simInfo.add(
                SIMInfo(
                    simSlot,
                    countryISO,
                    operatorName,
                    mcc,
                    mnc,
                    imeiNo,
                    simSerialNo,
                    simNumber,
                    strength
                )
            )
        }

        return simInfo
    }

    /**
     * Returns "" when neither permission is granted; otherwise it returns whatever line1Number
     * gives, which may itself be null or empty. It reads only the default subscription and is not
     * used by loadSimInfo.
     */
    fun getSimNumber(context: Context): String? {
        val tManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var simNumber: String? = ""

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            simNumber = tManager.line1Number
        }

        return simNumber
    }

    /**
     * Gated on the same two permissions as getSimNumber. simCountryIso gives the country of the
     * SIM's provider, whereas loadSimInfo's fallback uses networkCountryIso, the country of the
     * registered network.
     */
    fun getSimCountryISO(context: Context): String? {
        val tManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var countryISO: String? = ""

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            countryISO = tManager.simCountryIso
        }

        return countryISO
    }

    /**
     * ANDROID_ID is read without any permission check. The MAC address is only queried below
     * Android 6.0, through WifiManager's connection info; otherwise the literal assigned below is
     * returned unchanged.
     */
    fun loadDeviceInfo(context: Context): DeviceInfo {
        val androidID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val sdkVersion = Build.VERSION.SDK_INT
        var macAddress = "02:00:00:00:00:00"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info: WifiInfo = manager.connectionInfo
            macAddress = info.macAddress
        }
        return DeviceInfo(androidID, sdkVersion, macAddress)
    }

    fun loadAccountInfo(context: Context): ArrayList<AccountInfo> {
        val manager = AccountManager.get(context)
        // From Android 7.0 the system account chooser is started. startActivity returns at once,
        // so the accounts below are read without waiting for any choice.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            context.startActivity(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null))
        }
        // Each account becomes one AccountInfo built from its type and name. The name is passed as
        // the email argument without checking its form, and an empty account array gives an empty
        // list.
        val accounts = manager.accounts
        val accountInfoList = ArrayList<AccountInfo>()
        for (account in accounts) {
            val possibleEmail = account.name
            val type = account.type

            accountInfoList.add(AccountInfo(type, possibleEmail))
        }
        return accountInfoList
    }
}

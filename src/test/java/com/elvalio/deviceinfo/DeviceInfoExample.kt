/*
 * Fills the Robolectric application with a fixed Android ID, network operator, SIM serial and line
 * number. It then grants READ_PHONE_STATE, registers two accounts on a started activity and prints
 * what PopulateDeviceInfo.loadAllInfo builds from all of them. Every value has to be in place
 * before the last call, because the report reads the shadows only when it is built.
 */
package com.elvalio.deviceinfo

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library's example, no test: it gives the Robolectric device its values, grants READ_PHONE_STATE as a user
 * would at the prompt, and prints the whole report. Run it with `mvn -q test -Dtest=DeviceInfoExample`.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceInfoExample {
    @Test
    fun printReport() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setNetworkOperator("310260")
        telephony.setNetworkOperatorName("Example Mobile")
        telephony.setNetworkCountryIso("us")
        telephony.setSimSerialNumber("8901260123456789012")
        telephony.setLine1Number("+15555550100")
        // No subscription list, as a platform without one answers: the SIM is read from TelephonyManager.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(null)
        // Without this grant the permission-gated phone reads come back as empty strings rather
        // than the values set above.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

        // The report is built from an Activity, not the Application, because account loading
        // starts the account chooser from it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val accounts = shadowOf(AccountManager.get(activity))
        accounts.addAccount(Account("jane@example.com", "com.google"))
        accounts.addAccount(Account("jane", "com.example.chat"))

        // Prints the report's toString, which puts each field as "name: value" on its own line.
        println(PopulateDeviceInfo.loadAllInfo(activity))
    }
}

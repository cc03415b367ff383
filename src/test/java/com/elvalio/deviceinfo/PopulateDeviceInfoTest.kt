/*
 * Exercises PopulateDeviceInfo under Robolectric by setting shadow telephony, subscription, Wi-Fi
 * and account state, then checking the SIM, device and account reports it builds. The shared
 * fields are shadows of the per-test application, so each test changes them before it calls a
 * loader. Permissions start ungranted and are added through grant, which lets a test read a value
 * before and after a grant. setSdk overwrites the release the code branches on, and restoreSdk
 * puts back 35 after every test.
 */
package com.elvalio.deviceinfo

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PopulateDeviceInfoTest {
    /**
     * These shadows are the same objects that the loaders reach through app.getSystemService, so
     * changes made through them are what the loaders see.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))

    /**
     * SDK_INT is a static field, so a test that lowers it would leak into later tests in the same
     * JVM unless it is reset here.
     */
    @After
    fun restoreSdk() = setSdk(35)

    /**
     * Writes the static field through reflection, so one test can walk several releases without a
     * new runner config.
     */
    private fun setSdk(sdk: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * The id is slot + 1, so slot 1 gets id 2, which is the id that test mapping a second
     * TelephonyManager relies on. The MNC is "26" plus the slot ("261" for slot 1), and the ICCID
     * is "8901" plus the slot ("89011").
     */
    private fun subscription(slot: Int, carrier: String, number: String) = SubscriptionInfoBuilder.newBuilder()
        .setId(slot + 1).setSimSlotIndex(slot).setCarrierName(carrier).setMcc("310").setMnc("26$slot")
        .setCountryIso("us").setIccId("8901$slot").setNumber(number).buildSubscriptionInfo()

    /**
     * The RSRP in dBm is what the report gives as signal strength. registered defaults to true
     * because only registered cells are counted.
     */
    private fun lte(dbm: Int, registered: Boolean = true): CellInfo = CellInfoLteBuilder.newBuilder().setRegistered(registered)
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build()).build()

    @Test
    fun loadAllInfoReportsSimDeviceAndAccounts() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(AccountManager.get(activity)).addAccount(Account("user@example.com", "com.google"))

        // The checks pin the start, a middle part and the end of the text, and leave the SIM
        // fields between them unchecked.
        val report = PopulateDeviceInfo.loadAllInfo(activity).toString()

        // No permission is granted here, so the report begins with a single SIM at port 0.
        assertTrue(report, report.startsWith("simInfo: [[simPort: 0,\ncountryIso: "))
        // 35 is the SDK this runner reports, the same value restoreSdk puts back.
        assertTrue(report, report.contains("], \ndeviceInfo: deviceId: a1b2c3, \nandroidSDKVersion: 35, \n"))
        assertTrue(report, report.endsWith("\naccountInfo: [accountType: com.google, \nemailAddress: user@example.com\n]"))
    }

    @Test
    fun loadSimInfoGivesOneEntryPerSubscription() {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        telephony.setLine1Number("5550000")
        val second = Shadow.newInstanceOf(TelephonyManager::class.java)
        shadowOf(second).setLine1Number("5552222")
        telephony.setTelephonyManagerForSubscriptionId(2, second)
        // Slot 0 carries its own number. Slot 1 has an empty one, which forces the fallback
        // checked below.
        subscriptions.setActiveSubscriptionInfos(subscription(0, "First", "5551111"), subscription(1, "Second", ""))

        val sims = PopulateDeviceInfo.loadSimInfo(app)

        assertEquals(listOf(0, 1), sims.map { it.simPort })
        assertEquals(listOf("First", "Second"), sims.map { it.operatorName })
        assertEquals(listOf("310", "310"), sims.map { it.mcc })
        assertEquals(listOf("260", "261"), sims.map { it.mnc })
        assertEquals(listOf("us", "us"), sims.map { it.countryIso })
        assertEquals(listOf("89010", "89011"), sims.map { it.simSerial })
        // An empty subscription number falls back to that subscription's line 1, not the default one's.
        assertEquals(listOf("5551111", "5552222"), sims.map { it.simNumber })
        // At SDK 35 no IMEI is read. olderReleasesReadImeiAndMacAndSkipChooser shows it filled on
        // older releases.
        assertNull(sims[0].imei)
    }

    @Test
    fun subscriptionNumberNeedsReadPhoneNumbersAndEmptyListGivesNothing() {
        // READ_PHONE_STATE alone opens the subscription path, but the number stays empty without
        // READ_PHONE_NUMBERS.
        grant(Manifest.permission.READ_PHONE_STATE)
        subscriptions.setActiveSubscriptionInfos(subscription(0, "First", "5551111"))
        assertEquals("", PopulateDeviceInfo.loadSimInfo(app).single().simNumber)

        // An empty list, unlike a null one, yields no entries at all rather than a
        // TelephonyManager read.
        subscriptions.setActiveSubscriptionInfoList(emptyList())
        assertTrue(PopulateDeviceInfo.loadSimInfo(app).isEmpty())
    }

    @Test
    fun singleSimPathSplitsOperatorCodeAndGatesNumber() {
        // The operator code splits into its first three digits as MCC and the rest as MNC, giving
        // "310" and "260".
        telephony.setNetworkOperator("310260")
        telephony.setNetworkCountryIso("us")
        telephony.setSimSerialNumber("89014")
        telephony.setLine1Number("5550000")
        var sim = PopulateDeviceInfo.loadSimInfo(app).single()
        assertEquals(listOf(0, "310", "260", "us", "89014", ""), listOf(sim.simPort, sim.mcc, sim.mnc, sim.countryIso, sim.simSerial, sim.simNumber))

        // An empty operator code gives empty MCC and MNC rather than failing. The new grant now
        // lets the line number through.
        telephony.setNetworkOperator("")
        grant(Manifest.permission.READ_PHONE_NUMBERS)
        sim = PopulateDeviceInfo.loadSimInfo(app).single()
        assertEquals(listOf("", "", "5550000"), listOf(sim.mcc, sim.mnc, sim.simNumber))
    }

    @Test
    fun signalStrengthRules() {
        // Re-reads the SIMs on each call, so every assertion sees the state set just before it.
        fun strength() = PopulateDeviceInfo.loadSimInfo(app).single().signalStrength
        telephony.setNetworkOperatorName("Carrier")
        telephony.setAllCellInfo(listOf(lte(-70, registered = false), lte(-90)))
        // Without ACCESS_FINE_LOCATION the cells are not read and the strength is 1000.
        assertEquals(1000, strength())

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // The registered cell's -90 wins over the stronger but unregistered -70.
        assertEquals(-90, strength())
        telephony.setAllCellInfo(listOf(CellInfoNrBuilder.newBuilder().setRegistered(true).build()))
        // A registered NR cell built without signal values yields 0.
        assertEquals(0, strength())
        telephony.setAllCellInfo(emptyList())
        // An empty cell list gives 1000 again, the same as having no permission.
        assertEquals(1000, strength())

        telephony.setNetworkOperatorName("NO SERVICE")
        // The "NO SERVICE" operator name gives 0 even though the cell list is empty, which would
        // otherwise give 1000.
        assertEquals(0, strength())

        // On the subscription path the cell is the registered one at the SIM's slot; neighbours don't count.
        grant(Manifest.permission.READ_PHONE_STATE)
        // The registered cells are -100 and -80, so the SIM at slot 1 takes the second of them,
        // -80.
        telephony.setAllCellInfo(listOf(lte(-100), lte(-70, registered = false), lte(-80)))
        subscriptions.setActiveSubscriptionInfos(subscription(1, "Carrier", ""))
        assertEquals(-80, strength())
        subscriptions.setActiveSubscriptionInfos(subscription(1, "No Service", ""))
        // "No Service" in mixed case also gives 0, so the name check ignores case.
        assertEquals(0, strength())
    }

    @Test
    fun getSimNumberNeedsAPhonePermission() {
        telephony.setLine1Number("5550000")
        // A missing permission gives an empty string, not null or an exception.
        assertEquals("", PopulateDeviceInfo.getSimNumber(app))
        grant(Manifest.permission.READ_PHONE_STATE)
        assertEquals("5550000", PopulateDeviceInfo.getSimNumber(app))
    }

    @Test
    fun getSimCountryISONeedsAPhonePermission() {
        telephony.setSimCountryIso("us")
        assertEquals("", PopulateDeviceInfo.getSimCountryISO(app))
        // READ_PHONE_NUMBERS opens the country ISO, just as READ_PHONE_STATE opens the number in
        // the test above.
        grant(Manifest.permission.READ_PHONE_NUMBERS)
        assertEquals("us", PopulateDeviceInfo.getSimCountryISO(app))
    }

    @Test
    fun loadDeviceInfoReadsAndroidIdAndSdk() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val device = PopulateDeviceInfo.loadDeviceInfo(app)
        // At SDK 35 the MAC address is this fixed string whatever the Wi-Fi state is. The
        // connection's real address is read only on older releases.
        assertEquals(listOf("a1b2c3", 35, "02:00:00:00:00:00"), listOf(device.deviceId, device.androidSDKVersion, device.macAddress))
    }

    @Test
    fun loadAccountInfoStartsChooserAndListsAccounts() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val accounts = shadowOf(AccountManager.get(activity))
        accounts.addAccount(Account("user@example.com", "com.google"))
        accounts.addAccount(Account("handle", "com.example"))

        val info = PopulateDeviceInfo.loadAccountInfo(activity)

        // Accounts keep the manager's order, and the name goes into emailAddress even when it is
        // not an address.
        assertEquals(listOf("com.google" to "user@example.com", "com.example" to "handle"), info.map { it.accountType to it.emailAddress })
        // Comparing only the component shows that the account chooser was started, without
        // matching the intent's extras.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null).component,
            shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun olderReleasesReadImeiAndMacAndSkipChooser() {
        grant(Manifest.permission.READ_PHONE_STATE)
        telephony.setDeviceId("imei0")
        telephony.setDeviceId(1, "imei1")
        // The only subscription sits at slot 1, so a per-slot IMEI read picks imei1.
        subscriptions.setActiveSubscriptionInfos(subscription(1, "Carrier", ""))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        setSdk(Build.VERSION_CODES.N_MR1)
        // At N_MR1 the IMEI is read for the subscription's slot.
        assertEquals("imei1", PopulateDeviceInfo.loadSimInfo(app).single().imei)

        setSdk(Build.VERSION_CODES.LOLLIPOP_MR1)
        val sim = PopulateDeviceInfo.loadSimInfo(app).single()
        // At LOLLIPOP_MR1 the subscription is passed over, so there is one SIM at port 0 with the
        // default IMEI.
        assertEquals(listOf(0, "imei0"), listOf(sim.simPort, sim.imei))
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setMacAddress("12:34:56:78:9a:bc")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // On this release the MAC address comes from the Wi-Fi connection info.
        assertEquals("12:34:56:78:9a:bc", PopulateDeviceInfo.loadDeviceInfo(app).macAddress)
        PopulateDeviceInfo.loadAccountInfo(activity)
        // No chooser is started on this release.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

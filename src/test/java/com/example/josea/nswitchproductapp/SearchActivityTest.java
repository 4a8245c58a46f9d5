package com.example.josea.nswitchproductapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private static final String NEW_UUID = "55555555-5555-5555-5555-555555555555";

    private SearchActivity screen(String... stored) throws Exception {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        TestDevices.store(activity, stored);
        return activity;
    }

    private static void connect(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.uuid)).setText(text);
        activity.findViewById(R.id.connect).performClick();
    }

    private static void joinNetwork(Context context, String ssid, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void typedUuidOnTheDeviceNetworkOpensConfigActivity() throws Exception {
        SearchActivity activity = screen("Kitchen", TestDevices.SWITCH_UUID);
        joinNetwork(activity, "nSwitch_3", SupplicantState.COMPLETED);
        connect(activity, NEW_UUID);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NEW_UUID, started.getStringExtra("UUID"));
    }

    @Test
    public void typedUuidThatIsStoredOrOnAnotherNetworkOpensNothing() throws Exception {
        SearchActivity activity = screen("Kitchen", TestDevices.SWITCH_UUID);
        String before = Helper.readFromFile(activity);
        connect(activity, TestDevices.SWITCH_UUID);
        assertEquals("You already have this device in your list", alertMessage());
        assertEquals(before, Helper.readFromFile(activity));
        connect(activity, NEW_UUID.substring(1));
        assertEquals("check if UUID is correctly written", alertMessage());

        joinNetwork(activity, "HomeNet", SupplicantState.COMPLETED);
        connect(activity, NEW_UUID);
        Wait.until("the join attempt", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("Try again or check if nSwitch is on Wifi list", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void typedUuidWhileStillJoiningTheDeviceNetworkAddsAndEnablesIt() throws Exception {
        SearchActivity activity = screen();
        joinNetwork(activity, "nSwitch_3", SupplicantState.ASSOCIATED);
        connect(activity, NEW_UUID);
        Wait.until("the join attempt", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"nSwitch_3\"", wifi.getConfiguredNetworks().stream().filter(network -> network.networkId == id).findFirst().get().SSID);
    }

    @Test
    public void scannedCodeFillsTheUuidFieldAndCancelGivesAToast() throws Exception {
        SearchActivity activity = screen();
        activity.findViewById(R.id.scan_qr).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", NEW_UUID));
        assertEquals(NEW_UUID, ((EditText) activity.findViewById(R.id.uuid)).getText().toString());

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("You cancelled the scanning", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedDevicesAreAddedOnceAndReturnToMainActivity() throws Exception {
        SearchActivity activity = screen("Kitchen", TestDevices.SWITCH_UUID);
        connect(activity, "{\"sharedDevice\":{\"name\":\"Porch\",\"uuid\":\"" + NEW_UUID + "\"}}");
        JSONObject devices = new JSONObject(Helper.readFromFile(activity)).getJSONObject("devices");
        assertEquals("Porch", devices.getJSONObject("2").getString("name"));
        assertEquals(NEW_UUID, devices.getJSONObject("2").getString("uuid"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        connect(activity, "{\"sharedDevice\":{\"name\":\"Porch\",\"uuid\":\"" + NEW_UUID + "\"}}");
        assertEquals("You already have this device in your list", alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        connect(activity, "{\"sharedDevicesList\":{\"devices\":{"
                + "\"1\":{\"name\":\"Kitchen\",\"uuid\":\"" + TestDevices.SWITCH_UUID + "\"},"
                + "\"2\":{\"name\":\"Lamp\",\"uuid\":\"" + TestDevices.LIGHT_UUID + "\"}}}}");
        devices = new JSONObject(Helper.readFromFile(activity)).getJSONObject("devices");
        assertEquals(3, devices.length());
        assertEquals("Lamp", devices.getJSONObject("3").getString("name"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests ConfigActivity against a DeviceLink device server on a local port.
 * Constants.DEVICE_ADDRESS and DEVICE_PORT are pointed at that server before each test, so the
 * screen's TcpClient connects there. The tests cover three paths. A scan lists the server's
 * networks, and sending a filled form delivers one JSON config line, saves the device and returns
 * to MainActivity. Each invalid field is refused with an alert, with nothing sent or saved.
 * Leaving the screen closes the connection.
 */
package com.example.josea.nswitchproductapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.DeviceLink;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private static final String NEW_UUID = "55555555-5555-5555-5555-555555555555";
    private DeviceLink device;

    @Before
    public void startDevice() throws Exception {
        // Port 0 lets the server take a free port, which port() then reports. Each entry pairs a
        // network name with a level: -45 is expected to show four bars and -75 one bar.
        device = new DeviceLink(0, "Home=-45", "Office=-75");
        // These are static fields that TcpClient reads when it connects, so they must be set
        // before any screen opens.
        Constants.DEVICE_ADDRESS = "127.0.0.1";
        Constants.DEVICE_PORT = device.port();
        // Kitchen is stored with SWITCH_UUID so that the duplicate case below has an existing
        // entry to match.
        TestDevices.store(RuntimeEnvironment.getApplication(), "Kitchen", TestDevices.SWITCH_UUID);
    }

    @After
    public void stopDevice() throws Exception {
        device.stop();
    }

    /**
     * The screen receives the uuid of the device to add through the "UUID" extra. setup() runs
     * create, start and resume.
     */
    private static ActivityController<ConfigActivity> open(String uuid) {
        return Robolectric.buildActivity(ConfigActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ConfigActivity.class).putExtra("UUID", uuid)).setup();
    }

    /**
     * Sets SSID, name and password, then clicks send, which runs the screen's checks before
     * anything is sent.
     */
    private static void fill(ConfigActivity activity, String ssid, String name, String password) {
        ((TextView) activity.findViewById(R.id.SSID)).setText(ssid);
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.pwd)).setText(password);
        activity.findViewById(R.id.send_config).performClick();
    }

    @Test
    public void scannedNetworkIsChosenAndTheConfigurationSentAndSaved() throws Exception {
        ConfigActivity activity = open(NEW_UUID).get();
        activity.findViewById(R.id.scan_wifi).performClick();
        final LinearLayout networks = activity.findViewById(R.id.linear_layout);
        // The scan reply arrives on TcpClient's reader thread, so the test polls until both rows
        // exist.
        Wait.until("the scanned networks", () -> networks.getChildCount() == 2);
        // Each network row is a LinearLayout whose first child is the button. Row 1 is Office, the
        // second entry given to the server.
        Button office = (Button) ((LinearLayout) networks.getChildAt(1)).getChildAt(0);
        assertEquals("Office", office.getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable, which holds the signal icon.
        assertEquals(R.drawable.ic_signal_wifi_1_bar_black_24dp, shadowOf(office.getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(R.drawable.ic_signal_wifi_4_bar_black_24dp,
                shadowOf(((Button) ((LinearLayout) networks.getChildAt(0)).getChildAt(0)).getCompoundDrawables()[2]).getCreatedFromResId());
        office.performClick();
        assertEquals("Office", ((TextView) activity.findViewById(R.id.SSID)).getText().toString());

        fill(activity, "Office", "Porch", "secret");
        // The config line reaches the server asynchronously, so its arrival is awaited before its
        // fields are read.
        Wait.until("the config line", () -> device.configs().size() == 1);
        JsonObject config = device.configs().get(0);
        assertEquals("Office", config.get("ssid").getAsString());
        assertEquals("Porch", config.get("name").getAsString());
        assertEquals(NEW_UUID, config.get("uuid").getAsString());
        assertEquals("secret", config.get("password").getAsString());
        // One closed connection shows that the screen stops its client after the config is sent.
        Wait.until("the closed connection", () -> device.closedConnections() == 1);
        // The new device is expected under key "2" of the stored devices map.
        JSONObject saved = new JSONObject(Helper.readFromFile(activity)).getJSONObject("devices").getJSONObject("2");
        assertEquals("Porch", saved.getString("name"));
        assertEquals(NEW_UUID, saved.getString("uuid"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachMissingOrWrongFieldIsRefusedWithNothingSentOrSaved() throws Exception {
        ConfigActivity activity = open(NEW_UUID).get();
        String before = Helper.readFromFile(activity);
        // Each row holds the SSID, name, password and expected alert. The names of 3 and 11
        // characters fall just outside the 4 to 10 range.
        String[][] cases = {
                {"", "Porch", "secret", "choose a Wifi SSID"},
                {"Home", "Abc", "secret", "Your device name must have at least 4 characters or max 10"},
                {"Home", "Abcdefghijk", "secret", "Your device name must have at least 4 characters or max 10"},
                {"Home", "Porch", "", "need SSID password"},
        };
        for (String[] field : cases) {
            fill(activity, field[0], field[1], field[2]);
            assertEquals(field[3], SearchActivityTest.alertMessage());
        }
        // SWITCH_UUID was stored in startDevice, so valid fields are still refused as a duplicate.
        ConfigActivity stored = open(TestDevices.SWITCH_UUID).get();
        fill(stored, "Home", "Porch", "secret");
        assertEquals("You already addded this device, instead of adding try to modify it", SearchActivityTest.alertMessage());
        assertEquals(before, Helper.readFromFile(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A wait cannot prove that nothing arrives, so a fixed pause gives any stray line time to
        // reach the server before the count is checked.
        Thread.sleep(300);
        assertEquals(0, device.configs().size());
    }

    @Test
    public void leavingTheScreenClosesTheConnection() {
        ActivityController<ConfigActivity> screen = open(NEW_UUID);
        screen.get().findViewById(R.id.scan_wifi).performClick();
        final LinearLayout networks = screen.get().findViewById(R.id.linear_layout);
        Wait.until("the scanned networks", () -> networks.getChildCount() == 2);
        // The connection opened by the scan must close when the screen is destroyed without
        // sending.
        screen.pause().stop().destroy();
        Wait.until("the closed connection", () -> device.closedConnections() == 1);
    }
}

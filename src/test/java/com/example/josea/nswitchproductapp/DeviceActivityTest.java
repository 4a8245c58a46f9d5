/*
 * Tests DeviceActivity against the CloudApi server that CloudTest reaches through the HTTP proxy
 * setting. Each test stores devices in the app's file and opens the screen with a "json" extra. It
 * then waits for the load, and for any post, through untilSent. The tests cover several
 * behaviours. The mode spinner reflects the device's mode, and a mode change is posted and
 * restarts the screen. Failed loads and changes show the NO_ANSWER toast. Labels longer than 20
 * characters are refused. The output, heater and share buttons open their screens.
 */
package com.example.josea.nswitchproductapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest extends CloudTest {

    /**
     * Stores "Other" with the heater uuid first, then the device under test. storedDevice reads
     * key "2", where this second entry is expected.
     */
    private static DeviceActivity openDevice(String uuid) throws Exception {
        TestDevices.store(RuntimeEnvironment.getApplication(), "Other", TestDevices.HEATER_UUID, "Device", uuid);
        return reopen(uuid);
    }

    /**
     * untilSent waits for the loading dialog to close and for a few monitor polls. Idling the main
     * looper then runs the posted UI updates, so the spinner shows the loaded mode.
     */
    private static DeviceActivity reopen(String uuid) {
        DeviceActivity activity = open(DeviceActivity.class, uuid, null).get();
        untilSent();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static int mode(DeviceActivity activity) {
        return ((Spinner) activity.findViewById(R.id.device_mode)).getSelectedItemPosition();
    }

    private static String storedDevice() throws Exception {
        return new JSONObject(Helper.readFromFile(RuntimeEnvironment.getApplication())).getJSONObject("devices").getJSONObject("2").toString();
    }

    @Test
    public void theMonitoredModeSelectsTheSpinnerAndPowerModeShowsOnePowerSwitch() throws Exception {
        assertEquals(1, mode(openDevice(TestDevices.SWITCH_UUID)));
        assertEquals(3, mode(openDevice(TestDevices.LIGHT_UUID)));
        // A uuid that the cloud does not know leaves the spinner at position 0.
        assertEquals(0, mode(openDevice("99999999-9999-9999-9999-999999999999")));

        DeviceActivity power = openDevice(TestDevices.POWER_UUID);
        assertEquals(2, mode(power));
        assertEquals("Device", ((TextView) power.findViewById(R.id.name)).getText().toString());
        assertEquals("Power switch", ((Button) power.findViewById(R.id.Q2)).getText().toString());
        // Power mode hides outputs 1 and 3 and their labels, leaving Q2 as the only power switch.
        for (int gone : new int[] {R.id.Q1, R.id.Q3, R.id.label1, R.id.label3}) {
            assertEquals(View.GONE, power.findViewById(gone).getVisibility());
        }
    }

    @Test
    public void changingTheModePostsItWaitsAndRestartsInTheNewMode() throws Exception {
        DeviceActivity activity = openDevice(TestDevices.SWITCH_UUID);
        ((Spinner) activity.findViewById(R.id.device_mode)).setSelection(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        untilSent();
        assertEquals(Constants.LIGHT_MODE, cloud.parameters(TestDevices.SWITCH_UUID).get("mode").getAsString());
        // After the post, the screen starts DeviceActivity again. Building an activity from that
        // intent checks that the new mode is shown.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), restart.getComponent().getClassName());
        DeviceActivity restarted = Robolectric.buildActivity(DeviceActivity.class, restart).setup().get();
        untilSent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mode(restarted));
    }

    @Test
    public void aDeviceWithNoModeYetTakesTheFirstSelection() throws Exception {
        // Each row holds a uuid, the spinner position to pick and the mode expected in the cloud.
        // Position 1 gives SWITCH_MODE and position 3 gives LIGHT_MODE.
        String[][] cases = {{"99999999-9999-9999-9999-999999999999", "1", Constants.SWITCH_MODE}, {TestDevices.HEATER_UUID, "3", Constants.LIGHT_MODE}};
        for (String[] device : cases) {
            TestDevices.store(RuntimeEnvironment.getApplication(), "Device", device[0]);
            DeviceActivity activity;
            synchronized (cloud) { // the stand-in answers once the screen has laid out, as on a phone
                activity = open(DeviceActivity.class, device[0], null).get();
                // The main looper advances one second while the lock is held, so selection
                // callbacks fired during layout run before any reply.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            untilSent();
            ((Spinner) activity.findViewById(R.id.device_mode)).setSelection(Integer.parseInt(device[1]), false);
            shadowOf(Looper.getMainLooper()).idle();
            untilSent();
            assertEquals(device[2], cloud.parameters(device[0]).get("mode").getAsString());
        }
    }

    @Test
    public void aFailedLoadOrChangeIsToldAndLeavesTheMode() throws Exception {
        // With the cloud failing from the start, the load fails, the spinner stays at 0 and the
        // toast is shown.
        failWith(500);
        assertEquals(0, mode(openDevice(TestDevices.SWITCH_UUID)));
        untilToldNoAnswer();

        // A one-second wait lets the 200-with-no-body case give up quickly, because that change
        // never shows up in the cloud.
        Constants.ANSWER_WAIT_MS = 1000;
        for (int status : new int[] {500, 200}) {
            // The cloud is restored so that the reopened screen loads normally. Only the later
            // change then meets the failing server.
            recover();
            DeviceActivity activity = reopen(TestDevices.SWITCH_UUID);
            failWith(status);
            ((Spinner) activity.findViewById(R.id.device_mode)).setSelection(3, false);
            shadowOf(Looper.getMainLooper()).idle();
            untilSent();
            untilToldNoAnswer();
            // Neither failing server forwards the post, so the cloud still holds SWITCH_MODE.
            assertEquals(Constants.SWITCH_MODE, cloud.parameters(TestDevices.SWITCH_UUID).get("mode").getAsString());
        }
    }

    @Test
    public void labelsUpToTwentyCharactersAreSavedAndShownAgain() throws Exception {
        DeviceActivity activity = openDevice(TestDevices.SWITCH_UUID);
        activity.findViewById(R.id.label1).performClick();
        answer("Desk lamp");
        assertEquals("Desk lamp", ((Button) activity.findViewById(R.id.label1)).getText().toString());
        assertEquals("Desk lamp", new JSONObject(storedDevice()).getString("label1"));

        String saved = storedDevice();
        activity.findViewById(R.id.label3).performClick();
        // This text has 21 characters, one over the limit, so the stored device must stay
        // unchanged.
        answer("A label of 21 letters");
        assertEquals(saved, storedDevice());
        // The reopened screen reads its label from the file, which shows that the first label was
        // persisted.
        assertEquals("Desk lamp", ((Button) reopen(TestDevices.SWITCH_UUID).findViewById(R.id.label1)).getText().toString());
    }

    @Test
    public void outputsOpenTheirModeScreenAndTheHeaterAndShareButtonsOpenTheirs() throws Exception {
        // Switch and power modes open QActivity, and light mode opens LightActivity.
        String[][] cases = {
                {TestDevices.SWITCH_UUID, QActivity.class.getName()},
                {TestDevices.POWER_UUID, QActivity.class.getName()},
                {TestDevices.LIGHT_UUID, LightActivity.class.getName()},
        };
        for (String[] device : cases) {
            DeviceActivity activity = openDevice(device[0]);
            activity.findViewById(R.id.Q2).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(device[1], started.getComponent().getClassName());
            // The extra is compared as an exact string, so the key order output, uuid is part of
            // what is checked.
            assertEquals("{\"output\":\"Q2\",\"uuid\":\"" + device[0] + "\"}", started.getStringExtra("device"));
            assertEquals(device[0], new JSONObject(started.getStringExtra("json")).getString("uuid"));
        }
        DeviceActivity activity = openDevice(TestDevices.HEATER_UUID);
        activity.findViewById(R.id.water_heater).performClick();
        Intent heater = shadowOf(activity).getNextStartedActivity();
        assertEquals(HeaterActivity.class.getName(), heater.getComponent().getClassName());
        assertEquals(TestDevices.HEATER_UUID, new JSONObject(heater.getStringExtra("json")).getString("uuid"));
        activity.findViewById(R.id.share).performClick();
        assertEquals(ShareDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the share screen must not leave a dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

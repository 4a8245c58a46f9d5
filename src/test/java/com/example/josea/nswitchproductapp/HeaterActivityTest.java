/*
 * Tests HeaterActivity against CloudApi for the heater device. The screen loads the heater's
 * state, polls it through a monitor and posts each toggle or schedule change. A Q1 control writes
 * to both outputs Q1 and Q2. postFlag marks a post in flight; at 0 the screen follows the polled
 * state again. Other cases check that failures show the NO_ANSWER toast, that changes by another
 * client appear, and that the monitor stops on close.
 */
package com.example.josea.nswitchproductapp;

import static com.example.josea.nswitchproductapp.QActivityTest.click;
import static com.example.josea.nswitchproductapp.QActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HeaterActivityTest extends CloudTest {

    /**
     * The first schedule slot has text only once the first load has finished.
     */
    private HeaterActivity openHeater() {
        HeaterActivity activity = open(HeaterActivity.class, TestDevices.HEATER_UUID, null).get();
        Wait.until("the heater's settings", () -> !text(activity, R.id.Q1_on1).isEmpty());
        return activity;
    }

    private static boolean checked(HeaterActivity activity, int id) {
        return ((ToggleButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Returns the resource the heater image was created from, water_heater_on or water_heater_off.
     */
    private static int image(HeaterActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.Q1image)).getDrawable()).getCreatedFromResId();
    }

    /**
     * toString keeps the JSON form of a value. A boolean reads as "false", and a schedule array
     * reads as ["6","5","-1"] with its quotes.
     */
    private String q(String q, String key) {
        return output(TestDevices.HEATER_UUID, q).get(key).toString();
    }

    @Test
    public void openingShowsTheHeaterAndShareOpensShareDeviceActivity() throws Exception {
        HeaterActivity activity = openHeater();
        assertEquals("Device", text(activity, R.id.name));
        assertTrue(checked(activity, R.id.Q1));
        assertEquals(R.drawable.water_heater_on, image(activity));
        assertFalse(checked(activity, R.id.Q1_schedule));
        // Times show without zero padding, so seven o'clock reads 7:0. An unused slot shows empty
        // text.
        assertEquals("6:15 - 7:0", text(activity, R.id.Q1_on1));
        assertEquals("", text(activity, R.id.Q1_on2));

        click(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareDeviceActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(TestDevices.HEATER_UUID, new JSONObject(share.getStringExtra("json")).getString("uuid"));
    }

    @Test
    public void togglesPostQ1AndQ2AndTheScreenKeepsFollowingTheDevice() throws Exception {
        HeaterActivity activity = openHeater();
        click(activity, R.id.Q1);
        untilSent();
        // One Q1 toggle sets the status of both outputs.
        assertEquals("false", q("Q1", "Q1status"));
        assertEquals("false", q("Q2", "Q2status"));
        click(activity, R.id.Q1_schedule);
        untilSent();
        assertEquals("true", q("Q1", "autoQ1"));
        assertEquals("true", q("Q2", "autoQ2"));
        // postFlag 0 and the off image together show that the screen has resumed following the
        // polled state.
        Wait.until("the screen to follow the device again",
                () -> activity.postFlag == 0 && image(activity) == R.drawable.water_heater_off);

        postAsAnotherClient(TestDevices.HEATER_UUID, "{\"Q1\":{\"Q1status\":true},\"Q2\":{\"Q2status\":true}}");
        Wait.until("the other client's change", () -> checked(activity, R.id.Q1) && image(activity) == R.drawable.water_heater_on);
        assertTrue(checked(activity, R.id.Q1_schedule));

        // "-1" in all three schedule slots clears them, and the screen then shows the first slot
        // as empty text.
        String none = "[\"-1\",\"-1\",\"-1\"]";
        postAsAnotherClient(TestDevices.HEATER_UUID, ("{\"Q1\":{\"turnOnHourQ1\":N,\"turnOnMinQ1\":N,\"turnOffHourQ1\":N,\"turnOffMinQ1\":N},"
                + "\"Q2\":{\"turnOnHourQ2\":N,\"turnOnMinQ2\":N,\"turnOffHourQ2\":N,\"turnOffMinQ2\":N}}").replace("N", none));
        Wait.until("the other client's cleared slot", () -> text(activity, R.id.Q1_on1).isEmpty());
    }

    @Test
    public void aFailedLoadOrChangeIsToldAndAFailedPollLeavesTheScreenFollowingTheDevice() throws Exception {
        failWith(500);
        open(HeaterActivity.class, TestDevices.HEATER_UUID, null);
        untilToldNoAnswer();

        recover();
        HeaterActivity activity = openHeater();
        failWith(500);
        // More than two failed polls prove that the monitor survives failures before the click is
        // made.
        Wait.until("failed polls", () -> failingRequests.get() > 2);
        click(activity, R.id.Q1);
        untilSent();
        untilToldNoAnswer();
        // A failed post must reset postFlag to 0, or the screen would stop following the device.
        assertEquals(0, activity.postFlag);
        recover();
        Wait.until("the device's state back on screen", () -> checked(activity, R.id.Q1));
        postAsAnotherClient(TestDevices.HEATER_UUID, "{\"Q1\":{\"Q1status\":false},\"Q2\":{\"Q2status\":false}}");
        Wait.until("the other client's change", () -> !checked(activity, R.id.Q1) && image(activity) == R.drawable.water_heater_off);
    }

    @Test
    public void closingTheScreenStopsItsMonitor() throws Exception {
        ActivityController<HeaterActivity> screen = open(HeaterActivity.class, TestDevices.HEATER_UUID, null);
        Wait.until("the heater's settings", () -> !text(screen.get(), R.id.Q1_on1).isEmpty());
        assertMonitorStopsWhenClosed(screen);
    }

    /**
     * Clicking the second slot opens two time pickers, first the on time and then the off time.
     */
    @Test
    public void scheduleTimesArePostedForBothOutputsAndCleaned() throws Exception {
        HeaterActivity activity = openHeater();
        click(activity, R.id.Q1_on2);
        pickTime(5, 0);
        pickTime(5, 30);
        untilSent();
        assertEquals("5:0 - 5:30", text(activity, R.id.Q1_on2));
        // Each array holds three slots: 6 from the existing first slot, 5 from the new second
        // slot, and -1 for the unused third. Both outputs receive the same values.
        assertEquals("[\"6\",\"5\",\"-1\"]", q("Q1", "turnOnHourQ1"));
        assertEquals("[\"6\",\"5\",\"-1\"]", q("Q2", "turnOnHourQ2"));
        assertEquals("[\"0\",\"30\",\"-1\"]", q("Q2", "turnOffMinQ2"));
        Wait.until("the screen to follow the device again", () -> activity.postFlag == 0);

        postAsAnotherClient(TestDevices.HEATER_UUID, "{\"Q1\":{\"autoQ1\":true},\"Q2\":{\"autoQ2\":true}}");
        Wait.until("the other client's change", () -> checked(activity, R.id.Q1_schedule));

        // Clean resets every slot of both outputs to -1 and empties the slot text.
        click(activity, R.id.clean);
        untilSent();
        assertEquals("", text(activity, R.id.Q1_on1));
        assertEquals("[\"-1\",\"-1\",\"-1\"]", q("Q1", "turnOnHourQ1"));
        assertEquals("[\"-1\",\"-1\",\"-1\"]", q("Q2", "turnOffMinQ2"));
    }
}

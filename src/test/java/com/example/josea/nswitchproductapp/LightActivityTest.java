/*
 * Tests LightActivity for output Q1 of the light device against CloudApi. The output is passed in
 * the "device" extra. The screen shows the output's state, its auto thresholds, power, billing
 * figures and the light sensor of its region. Each change is posted, and the test waits for its
 * dialog to close before reading the cloud. Other cases check failure toasts, another client's
 * change and that the monitor stops when the screen is destroyed.
 */
package com.example.josea.nswitchproductapp;

import static com.example.josea.nswitchproductapp.QActivityTest.bulb;
import static com.example.josea.nswitchproductapp.QActivityTest.click;
import static com.example.josea.nswitchproductapp.QActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LightActivityTest extends CloudTest {

    /**
     * The lux value is filled only after the region's sensor has been read, which marks the end of
     * the load.
     */
    private LightActivity openLight() {
        LightActivity activity = open(LightActivity.class, TestDevices.LIGHT_UUID, "Q1").get();
        Wait.until("the region's light sensor", () -> !text(activity, R.id.lux_val).isEmpty());
        return activity;
    }

    private JsonObject q1() {
        return output(TestDevices.LIGHT_UUID, "Q1");
    }

    @Test
    public void openingShowsTheOutputAndItsRegionsLightSensor() {
        LightActivity activity = openLight();
        assertEquals("Device", text(activity, R.id.name));
        assertEquals("Q1", text(activity, R.id.selected_q));
        assertEquals(R.drawable.bulb_on, bulb(activity));
        assertEquals("Q1 auto: OFF", text(activity, R.id.auto_q));
        assertEquals("100 - 300", text(activity, R.id.auto_q1));
        assertEquals("60W", text(activity, R.id.changeP));
        assertEquals("Day 2", text(activity, R.id.billing_day));
        assertEquals("1.000KWH", text(activity, R.id.consumed_this_month));
        assertEquals("11.00$", text(activity, R.id.bill_at_moment));
        assertEquals("2.000KWH", text(activity, R.id.consumed_last_month));
        assertEquals("22.00$", text(activity, R.id.bill_last_month));
        // Position 1 of the region spinner is the device's region, whose sensor reads 350.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.region_list)).getSelectedItemPosition());
        assertEquals("350", text(activity, R.id.lux_val));
    }

    @Test
    public void eachChangeIsPostedAndHeldBeforeItsDialogCloses() {
        LightActivity activity = openLight();
        click(activity, R.id.output_q);
        untilSent();
        assertEquals(false, q1().get("Q1status").getAsBoolean());

        click(activity, R.id.auto_q);
        untilSent();
        assertEquals(true, q1().get("autoQ1").getAsBoolean());
        // Switching auto on Q1 leaves Q2's auto flag false, so only the shown output is changed.
        assertEquals(false, output(TestDevices.LIGHT_UUID, "Q2").get("autoQ2").getAsBoolean());

        // The thresholds are asked in two dialogs, first the on value and then the off value. An
        // off value of 20 below an on value of 50 is refused with a toast, and lightOn1 stays at
        // 100.
        click(activity, R.id.auto_q1);
        answer("50");
        answer("20");
        assertEquals("Light off can't be lower than light on ", ShadowToast.getTextOfLatestToast());
        assertEquals("100", q1().get("lightOn1").getAsString());
        click(activity, R.id.auto_q1);
        answer("50");
        answer("500");
        untilSent();
        assertEquals("50 - 500", text(activity, R.id.auto_q1));
        assertEquals("50", q1().get("lightOn1").getAsString());
        assertEquals("500", q1().get("lightOff1").getAsString());

        click(activity, R.id.clean);
        untilSent();
        // Clean resets the off threshold to -1 in the cloud.
        assertEquals("-1", q1().get("lightOff1").getAsString());

        click(activity, R.id.changeP);
        answer("75");
        untilSent();
        assertEquals("75", q1().get("power1").getAsString());

        // Two answers are given, 7 and then 5, and only the second, 5, is expected as restartDay
        // in the cloud.
        click(activity, R.id.billing_day);
        answer("7");
        click(activity, R.id.billing_day);
        answer("5");
        untilSent();
        assertEquals("5", cloud.parameters(TestDevices.LIGHT_UUID).get("restartDay").getAsString());

        ((Spinner) activity.findViewById(R.id.region_list)).setSelection(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        untilSent();
        assertEquals("-1", cloud.parameters(TestDevices.LIGHT_UUID).get("region").getAsString());
    }

    @Test
    public void aFailedLoadOrChangeIsToldAndAFailedPollLeavesTheScreenFollowingTheDevice() throws Exception {
        failWith(500);
        open(LightActivity.class, TestDevices.LIGHT_UUID, "Q1");
        untilToldNoAnswer();

        recover();
        LightActivity activity = openLight();
        // Both failure kinds, 500 and 200 with no body, are run on the auto button. The screen
        // must still follow a later change by another client, and autoQ1 stays false because
        // neither post reached the cloud.
        clickWhileTheCloudFails(activity, R.id.auto_q);
        postAsAnotherClient(TestDevices.LIGHT_UUID, "{\"Q1\":{\"Q1status\":false}}");
        Wait.until("the other client's change", () -> bulb(activity) == R.drawable.bulb_off);
        assertEquals(false, q1().get("autoQ1").getAsBoolean());
    }

    @Test
    public void closingTheScreenStopsItsMonitor() throws Exception {
        ActivityController<LightActivity> screen = open(LightActivity.class, TestDevices.LIGHT_UUID, "Q1");
        Wait.until("the region's light sensor", () -> !text(screen.get(), R.id.lux_val).isEmpty());
        // Once the region's lux shows, the screen has loaded, so closing it can check that polling
        // stops.
        assertMonitorStopsWhenClosed(screen);
    }
}

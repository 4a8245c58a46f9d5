package com.example.josea.nswitchproductapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QActivityTest extends CloudTest {

    static QActivity openOutput(String uuid, String output) {
        QActivity activity = open(QActivity.class, uuid, output).get();
        untilSent();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int bulb(Activity activity) {
        return shadowOf(activity.findViewById(R.id.output_q).getBackground()).getCreatedFromResId();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void openingShowsTheOutputFromTheMonitor() {
        QActivity activity = openOutput(TestDevices.SWITCH_UUID, "Q1");
        Wait.until("the power figures", () -> !text(activity, R.id.bill_at_moment).isEmpty());
        assertEquals("Device", text(activity, R.id.name));
        assertEquals("Q1", text(activity, R.id.selected_q));
        assertEquals(R.drawable.bulb_on, bulb(activity));
        assertEquals("Q1 auto: ON", text(activity, R.id.auto_q));
        assertEquals("8:30 - 9:45", text(activity, R.id.auto_q1));
        assertEquals("", text(activity, R.id.auto_q2));
        assertEquals("10", text(activity, R.id.manual_on));
        assertEquals("100W", text(activity, R.id.changeP));
        assertEquals("Day 1", text(activity, R.id.billing_day));
        assertEquals("2.000KWH", text(activity, R.id.consumed_this_month));
        assertEquals("22.00$", text(activity, R.id.bill_at_moment));
        assertEquals("1.000KWH", text(activity, R.id.consumed_last_month));
        assertEquals("11.00$", text(activity, R.id.bill_last_month));
        assertEquals("0.18$", text(activity, R.id.manual_estimation));
        int days = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(String.format("%.2f", 100.0 * 75 * 11 * days / 60000) + "$", text(activity, R.id.interval_estimation));
    }

    @Test
    public void eachChangeIsPostedAndHeldBeforeItsDialogCloses() {
        QActivity activity = openOutput(TestDevices.SWITCH_UUID, "Q1");
        click(activity, R.id.output_q);
        untilSent();
        assertEquals(R.drawable.bulb_off, bulb(activity));
        assertEquals(false, output(TestDevices.SWITCH_UUID, "Q1").get("Q1status").getAsBoolean());

        click(activity, R.id.auto_q2);
        pickTime(6, 5);
        pickTime(7, 10);
        untilSent();
        assertEquals("6:5 - 7:10", text(activity, R.id.auto_q2));
        JsonObject q1 = output(TestDevices.SWITCH_UUID, "Q1");
        assertEquals("[\"8\",\"6\",\"-1\"]", q1.get("turnOnHourQ1").toString());
        assertEquals("[\"30\",\"5\",\"-1\"]", q1.get("turnOnMinQ1").toString());
        assertEquals("[\"9\",\"7\",\"-1\"]", q1.get("turnOffHourQ1").toString());
        assertEquals("[\"45\",\"10\",\"-1\"]", q1.get("turnOffMinQ1").toString());

        click(activity, R.id.clean);
        untilSent();
        assertEquals("[\"-1\",\"-1\",\"-1\"]", output(TestDevices.SWITCH_UUID, "Q1").get("turnOnHourQ1").toString());

        click(activity, R.id.manual_on);
        answer("25");
        untilSent();
        assertEquals("25", output(TestDevices.SWITCH_UUID, "Q1").get("manualOn1").getAsString());

        click(activity, R.id.changeP);
        answer("150");
        untilSent();
        assertEquals("150W", text(activity, R.id.changeP));
        assertEquals("150", output(TestDevices.SWITCH_UUID, "Q1").get("power1").getAsString());

        click(activity, R.id.billing_day);
        answer("6");
        assertEquals("Day 1", text(activity, R.id.billing_day));
        click(activity, R.id.billing_day);
        answer("");
        assertEquals("Day 1", text(activity, R.id.billing_day));
        click(activity, R.id.billing_day);
        answer("4");
        untilSent();
        assertEquals("4", cloud.parameters(TestDevices.SWITCH_UUID).get("restartDay").getAsString());
    }

    @Test
    public void aFailedLoadOrChangeIsToldAndAFailedPollLeavesTheScreenFollowingTheDevice() throws Exception {
        failWith(500);
        open(QActivity.class, TestDevices.SWITCH_UUID, "Q1");
        untilToldNoAnswer();

        recover();
        QActivity activity = openOutput(TestDevices.SWITCH_UUID, "Q1");
        clickWhileTheCloudFails(activity, R.id.auto_q);
        postAsAnotherClient(TestDevices.SWITCH_UUID, "{\"Q1\":{\"Q1status\":false}}");
        Wait.until("the other client's change", () -> bulb(activity) == R.drawable.bulb_off);
        assertEquals(true, output(TestDevices.SWITCH_UUID, "Q1").get("autoQ1").getAsBoolean());
    }

    @Test
    public void closingTheScreenStopsItsMonitor() throws Exception {
        ActivityController<QActivity> screen = open(QActivity.class, TestDevices.SWITCH_UUID, "Q1");
        untilSent();
        assertMonitorStopsWhenClosed(screen);
    }

    @Test
    public void autoChangesOnlyTheSelectedOutput() {
        QActivity activity = openOutput(TestDevices.SWITCH_UUID, "Q3");
        click(activity, R.id.auto_q);
        untilSent();
        assertEquals("Q3 auto: ON", text(activity, R.id.auto_q));
        assertEquals(true, output(TestDevices.SWITCH_UUID, "Q3").get("autoQ3").getAsBoolean());
        assertEquals(false, output(TestDevices.SWITCH_UUID, "Q2").get("autoQ2").getAsBoolean());
    }

    @Test
    public void powerModeChangesQ1AndQ2Together() {
        QActivity activity = openOutput(TestDevices.POWER_UUID, "Q2");
        assertEquals("Power switch", text(activity, R.id.selected_q));
        assertEquals("Auto: OFF", text(activity, R.id.auto_q));
        click(activity, R.id.output_q);
        untilSent();
        click(activity, R.id.auto_q);
        untilSent();
        for (String q : new String[] {"1", "2"}) {
            JsonObject output = output(TestDevices.POWER_UUID, "Q" + q);
            assertEquals(true, output.get("Q" + q + "status").getAsBoolean());
            assertEquals(true, output.get("autoQ" + q).getAsBoolean());
        }
        assertEquals(false, output(TestDevices.POWER_UUID, "Q3").get("autoQ3").getAsBoolean());
    }
}

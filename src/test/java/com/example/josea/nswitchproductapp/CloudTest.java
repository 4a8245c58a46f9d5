package com.example.josea.nswitchproductapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudApi;

/** Starts the cloud API stand-in for each test and points the app's HTTP at it. */
abstract class CloudTest {
    CloudApi cloud;
    HttpServer failing;
    final AtomicInteger failingRequests = new AtomicInteger();
    private final int answerWait = Constants.ANSWER_WAIT_MS;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudApi(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(cloud.port()));
    }

    @After
    public void stopCloud() {
        cloud.stop();
        if (failing != null) {
            failing.stop(0);
        }
        Constants.ANSWER_WAIT_MS = answerWait;
    }

    /** Points the app at a cloud that answers every request with status and no body, and counts them from zero. */
    void failWith(int status) throws IOException {
        if (failing != null) {
            failing.stop(0);
        }
        failingRequests.set(0);
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            failingRequests.incrementAndGet();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        failing.start();
        ShadowToast.reset();
        System.setProperty("http.proxyPort", Integer.toString(failing.getAddress().getPort()));
    }

    /** Points the app back at the stand-in. */
    void recover() {
        System.setProperty("http.proxyPort", Integer.toString(cloud.port()));
    }

    static void untilToldNoAnswer() {
        Wait.until("the toast", () -> Constants.NO_ANSWER.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Clicks a button that posts a change, once while the cloud fails the post (500) and once while
     * it takes the post but never shows the change (200, no body): each is told. Then the app is
     * pointed back at the stand-in.
     */
    void clickWhileTheCloudFails(Activity activity, int button) throws IOException {
        Constants.ANSWER_WAIT_MS = 1000;
        for (int status : new int[] {500, 200}) {
            failWith(status);
            Wait.until("failed polls", () -> failingRequests.get() > 2);
            activity.findViewById(button).performClick();
            untilSent();
            untilToldNoAnswer();
        }
        recover();
    }

    /** Another client's change, posted straight to the stand-in. */
    void postAsAnotherClient(String uuid, String parameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + cloud.port()
                + "/api/devices/" + uuid + "/action").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"parameters\":" + parameters + "}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /** Closes the screen, then checks that its monitor stops asking. */
    void assertMonitorStopsWhenClosed(ActivityController<?> screen) throws IOException {
        screen.pause().stop().destroy();
        failWith(500);
        long settled = System.currentTimeMillis() + 1500;
        Wait.until("polls under way to end", () -> System.currentTimeMillis() > settled);
        int asked = failingRequests.get();
        long later = System.currentTimeMillis() + 1500;
        Wait.until("a while", () -> System.currentTimeMillis() > later);
        assertEquals(asked, failingRequests.get());
    }

    JsonObject output(String uuid, String q) {
        return cloud.parameters(uuid).getAsJsonObject(q);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, String uuid, String output) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("json", "{\"name\":\"Device\",\"uuid\":\"" + uuid + "\"}");
        if (output != null) {
            intent.putExtra("device", "{\"output\":\"" + output + "\",\"uuid\":\"" + uuid + "\"}");
        }
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Waits until the latest dialog, the one a post shows, has closed, then lets the screen's
     * monitor poll a few more times, so that its widgets show the device after the post, as a person
     * would see them before the next change.
     */
    static void untilSent() {
        Wait.until("the post", () -> !ShadowDialog.getLatestDialog().isShowing());
        long settled = System.currentTimeMillis() + 1000;
        Wait.until("the monitor", () -> System.currentTimeMillis() > settled);
    }

    /** Types text into the latest dialog's field and answers YES. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets hour:minute on the latest time picker dialog and confirms it. */
    static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

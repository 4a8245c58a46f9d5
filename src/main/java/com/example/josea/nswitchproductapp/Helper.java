/*
 * Static helpers for the device list that the app keeps as one JSON document in a private file.
 * The document's device map is keyed by consecutive 1-based number strings, each entry holding a
 * name and a uuid. Callers read the file as text with readFromFile, then test for a UUID, add an
 * entry, remove an entry with renumbering, or find an entry's number by name. The helpers return
 * new text instead of writing it, so the calling activity must write it back. Other helpers build
 * one button per device, show a plain alert and map a signal value to an icon.
 */
package com.example.josea.nswitchproductapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    /**
     * Shows a message dialog whose single button is labelled OK. setCancelable(false) stops the
     * back key and outside touches from dismissing it, so the button's cancel() is the only way to
     * close it.
     */
    public static void makeAlertBox(String title, String msg, Context context) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setTitle(title);
        builder1.setMessage(msg)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Parses the whole document and scans the device map under keys "1" to the map's size,
     * returning true at the first entry whose uuid equals UUID. The keys must run without gaps
     * from 1, because a missing number or a missing uuid field makes the lookup throw
     * JSONException. An empty map returns false.
     */
    public static boolean doUUIDExist(String UUID, String currentDevices) throws JSONException {
        boolean value = false;
        JSONObject json = new JSONObject(currentDevices).getJSONObject("devices");
        int numberOfDevices = json.length();
        if (numberOfDevices == 0) {
            value = false;
        } else if (numberOfDevices != 0) {
            for (int i = 0; i < numberOfDevices; ) {
                String numberString = Integer.toString(++i);
                JSONObject jsonDevice = json.getJSONObject(numberString);
                if (jsonDevice.getString("uuid").equals(UUID)) {
                    value = true;
                    break;
                }
            }
        }
        return value;
    }

    /**
     * Returns a new document holding every device except the one numbered deviceNo. For example,
     * entries 1=A, 2=B, 3=C with deviceNo "2" give 1=A, 2=C. A deviceNo outside 1..n removes
     * nothing, and a non-numeric one throws NumberFormatException on the first pass.
     */
    public static String newJsonFileAfterRemove(String currentDevices, String deviceNo) throws JSONException {
        JSONObject json = new JSONObject(currentDevices).getJSONObject(Constants.DEVICES_JSON);
        JSONObject jsonEnd = new JSONObject();
        JSONObject jsonDevices = new JSONObject();
        JSONObject jsonDevice;
        int numberOfDevices = json.length();

        for (int i = 0; i < numberOfDevices; ) {
            String numberString = Integer.toString(++i);
            jsonDevice = json.getJSONObject(numberString);
            if (i != Integer.parseInt(deviceNo)) {
                // Each kept entry goes under the output's current size plus one, which closes the
                // gap left by the skipped entry.
                jsonDevices.put(Integer.toString(jsonDevices.length() + 1), jsonDevice);
            }
        }
        jsonEnd.put(Constants.DEVICES_JSON, jsonDevices);
        return jsonEnd.toString();
    }

    /**
     * Reads the file named by Constants.FILE_NAME into one string. readLine drops line breaks, so
     * the lines are joined with no separator. If the file is missing or a read fails, the error is
     * logged and the method returns null.
     */
    public static String readFromFile(Context context) {
        String ret = null;
        try {
            InputStream inputStream = context.openFileInput(Constants.FILE_NAME);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * Takes the inner device map, not the whole document, and returns the key of the first entry
     * whose name equals name. When nothing matches it still returns "1", the same result as a
     * match on the first entry.
     */
    public static String getDeviceNum(JSONObject json, String name) throws JSONException {
        int number = json.length();
        for (int i = 1; i <= number; i++) {
            JSONObject list = json.getJSONObject(Integer.toString(i));
            if (list.getString(Constants.JSON_NAME).equals(name)) {
                return Integer.toString(i);
            }
        }
        return Integer.toString(1);
    }

    /**
     * Appends one full-width button per device, in key order, to the LinearLayout found by
     * activityId, without clearing the views already there. Each button shows the device name and
     * gets the zero-based id i - 1. On click it starts DeviceActivity with that device's JSON in
     * the "json" extra. Returns false and adds nothing when the map is empty.
     */
    public static boolean createBtn(final Activity activity, JSONObject json, int activityId) throws JSONException {
        boolean value = true;
        LinearLayout ll = (LinearLayout) activity.findViewById(activityId);
        ll.setOrientation(LinearLayout.VERTICAL);
        json = json.getJSONObject(Constants.DEVICES_JSON);
        int numberOfDevices = json.length();
        if (numberOfDevices == 0) {
            value = false;
        } else if (numberOfDevices != 0) {
            for (int i = 0; i < json.length(); ) {
                String numberString = Integer.toString(++i);
                final JSONObject jsonDevice = json.getJSONObject(numberString);
                //create Layout
                LinearLayout rll = new LinearLayout(activity);
                rll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //create a Button
                final Button button = new Button(activity);
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                button.setText(jsonDevice.getString(Constants.JSON_NAME));
                button.setId(i - 1);
                button.setTextColor(Color.WHITE);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.setMargins(10, 10, 10, 10);
                button.setLayoutParams(buttonParams);
                button.setBackgroundResource(R.drawable.list_button_shape);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(activity, DeviceActivity.class);
                        i.putExtra("json", jsonDevice.toString());
                        activity.startActivity(i);
                    }
                });
                rll.addView(button);
                ll.addView(rll);
            }
        }
        return value;
    }

    /**
     * Reads the stored file again and adds a device under key size + 1, then returns the document
     * without writing it. With keys 1 and 2 stored, the new entry goes under "3". If the stored
     * keys do not already run 1..n, this can overwrite an existing entry.
     */
    public static String devicesString(Context context, String name, String uuid) throws JSONException {
        JSONObject jsonDevices = new JSONObject(readFromFile(context));
        JSONObject json = jsonDevices.getJSONObject(Constants.DEVICES_JSON);
        int number_of_devices = json.length();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(Constants.JSON_NAME, name);
        jsonObject.put(Constants.UU_ID, uuid);
        json.put(Integer.toString(number_of_devices + 1), jsonObject);
        jsonDevices.put(Constants.DEVICES_JSON, json);
        return jsonDevices.toString();
    }
    /**
     * Maps a numeric signal string to a bar icon: above -50 gives four bars, above -60 three,
     * above -70 two, -70 or below one. Non-numeric input throws
     * NumberFormatException.
     */
    public static int pickSignalIcon(String signalStrength){
        int signal = Integer.parseInt(signalStrength);
        if (signal > -50) {
            return R.drawable.ic_signal_wifi_4_bar_black_24dp;
        } else if (signal > -60) {
            return R.drawable.ic_signal_wifi_3_bar_black_24dp;
        } else if (signal > -70) {
            return R.drawable.ic_signal_wifi_2_bar_black_24dp;
        } else if (signal <= -70) {
            return R.drawable.ic_signal_wifi_1_bar_black_24dp;
        } else {
            return R.drawable.ic_signal_wifi_0_bar_black_24dp;
        }
    }
}

/*
 * Lets the user configure a new device over a TcpClient: it asks the device to scan for Wi-Fi
 * networks, turns each scan reply into a column of buttons that fill the SSID field, checks the
 * form, and sends a JSON config command. The client is created and started in onCreate and kept in
 * one field that every sender uses. Replies come in through messageReceived, which moves the
 * parsing onto the UI thread with runOnUiThread because buttons are views. After a valid config
 * the devices file is rewritten, the client is stopped and MainActivity starts.
 */
package com.example.josea.nswitchproductapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends SearchActivity implements TcpClient.OnMessageReceived {

    private TcpClient tcpClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call; the UUID shown comes from the
        // launching intent's "UUID" extra.
        setContentView(R.layout.config_activity);
        ((TextView) findViewById(R.id.UUID)).setText(getIntent().getExtras().getString("UUID"));
        // Started here so that scanAvailableWifi and sendConfigurations always have a running
        // client.
        initTcpClient();
    }

    private void initTcpClient(){
        tcpClient = new TcpClient(this);
        tcpClient.start();
    }

    /**
     * Old network buttons are removed first, so a second scan lists only the new reply rather than
     * adding to the old one.
     */
    public void scanAvailableWifi(View view) {
        ((LinearLayout)findViewById(R.id.linear_layout)).removeAllViews();
        ((TextView) findViewById(R.id.SSID)).setText("Choose SSID");
        // Sends the fixed scan request; the list of networks arrives later through
        // messageReceived, not as a return value.
        tcpClient.sendMessage(Constants.OPERATION_SCAN_CMD);
        Helper.makeAlertBox("wait please","Device is scanning for available wifi", this);
    }

    /**
     * Only the first failing check is reported, in this order: SSID present, name 4 to 10
     * characters inclusive, UUID exactly 36 characters, password present. Example: a 3-letter name
     * fails the second check even if the password is also empty.
     */
    public void sendConfigurations(View view) throws JSONException {
        TextView ssid = ((TextView) findViewById(R.id.SSID));
        EditText name = (EditText) findViewById(R.id.name);
        TextView uuid = (TextView) findViewById(R.id.UUID);
        EditText pwd = (EditText) findViewById(R.id.pwd);
        if(ssid.getText().length()<=0){
            Helper.makeAlertBox(Constants.ERROR,"choose a Wifi SSID",this);
        }else if(name.getText().length()<Constants.MIN_NAME_LENGTH || name.getText().length()> Constants.MAX_NAME_LENGTH ){
            Helper.makeAlertBox(Constants.ERROR,"Your device name must have at least 4 characters or max 10",this);
        }else if( uuid.getText().length() != Constants.UUID_LENGTH ){
            Helper.makeAlertBox(Constants.ERROR,"UUID has 36 characters",this);
        }else if(pwd.getText().length()<=0){
            Helper.makeAlertBox(Constants.ERROR,"need SSID password",this);
        }
        else{
            // Refuses a UUID already stored in the devices file, so the same device is not added
            // twice.
            if(Helper.doUUIDExist(uuid.getText().toString(), Helper.readFromFile(this))){
                Helper.makeAlertBox(Constants.ERROR,"You already addded this device, instead of adding try to modify it",this);
            }else {
                // The message built here has the shape
                // {"operation":"config","parameters":{"ssid":…,"name":…,"uuid":…,"password":…}}.
                JSONObject json = new JSONObject(), parameters = new JSONObject();
                json.put(Constants.OPERATION, Constants.CONFIG_CMD);
                parameters.put(Constants.SSID_NAME, ssid.getText().toString());
                parameters.put(Constants.JSON_NAME, name.getText().toString());
                parameters.put(Constants.UU_ID, uuid.getText().toString());
                parameters.put(Constants.PASSWORD, pwd.getText().toString());
                json.put(Constants.JSON_PARAMETERS, parameters);
                tcpClient.sendMessage(json.toString());
                // writeToFile replaces the whole file with the string Helper.devicesString returns
                // for this name and UUID.
                writeToFile(Helper.devicesString(this, name.getText().toString(), uuid.getText().toString()));
                tcpClient.stopClient();
                startActivity(new Intent(this, MainActivity.class));
            }
        }
    }

    public void messageReceived(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject msgJson = new JSONObject(message);
                    createBtn(ConfigActivity.this, msgJson, R.id.linear_layout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * MODE_PRIVATE truncates the file, so data must be the complete contents; a write failure is
     * only logged and the caller carries on.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(Constants.FILE_NAME, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * The reply is read as keys "SSID0", "SSID1", … up to the object's key count, each holding a
     * name and a signal. Example: a reply with 2 keys reads SSID0 and SSID1. A missing key throws
     * JSONException part way through, and the buttons already added stay on screen. Each button's
     * id is its index, and a click copies that network's name into the SSID field.
     */
    public void createBtn(final Activity parentActivity, final JSONObject response , int layoutId) throws JSONException {
        LinearLayout layout = (LinearLayout)parentActivity.findViewById(layoutId);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i=0; i<response.length();i++) {
            final JSONObject jsonSSID = response.getJSONObject(Constants.SSID+i);
            LinearLayout layMan = new LinearLayout(parentActivity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layMan.setLayoutParams(layoutParams);
            Button bt=new Button(parentActivity);
            bt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            bt.setText(jsonSSID.getString(Constants.JSON_NAME));
            bt.setId(i);
            // Helper maps the reported signal string to a drawable resource id, which is shown at
            // the button's right.
            int icon = Helper.pickSignalIcon(jsonSSID.getString(Constants.SIGNAL));
            bt.setCompoundDrawablesWithIntrinsicBounds(null, null, parentActivity.getResources().getDrawable(icon), null);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ((TextView) findViewById(R.id.SSID)).setText(jsonSSID.getString(Constants.JSON_NAME));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            layMan.addView(bt);
            layout.addView(layMan);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the client when the activity goes away, so the connection does not outlive the
        // screen.
        tcpClient.stopClient();
    }
}

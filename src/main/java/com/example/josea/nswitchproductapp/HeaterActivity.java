/*
 * Shows one heater device's power state, auto-schedule flag and three on/off time slots, and keeps
 * them in step with a server over HTTP. onCreate takes the device JSON from the intent,
 * screenConfig stores its UUID and starts HTTPGetTask, and that result goes to setConfig, which
 * fills the widgets and starts a MonitorTask two seconds later. Each MonitorTask hands its result
 * to setMonitor, which redraws the widgets and schedules the next poll one second later. User
 * actions rebuild desiredDevice through readWidgets and send an HTTPPostTask; after a successful
 * post, postFlag stops setMonitor from redrawing until the polled state matches desiredDevice.
 */
package com.example.josea.nswitchproductapp;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeaterActivity extends AppCompatActivity{
    /**
     * Device id taken from the intent JSON in screenConfig; every request URL is built from it, so
     * it must be set before any task runs.
     */
    String UUID = null;
    /**
     * The state the screen last asked for, rebuilt by readWidgets before each post and compared
     * with polled data in verifyDesiredDevice.
     */
    JSONObject desiredDevice = new JSONObject();
    /**
     * The "parameters" object from the latest poll, or null if that poll failed;
     * verifyDesiredDevice strips keys from its Q1 and Q2 objects in place.
     */
    JSONObject monitorDevice = new JSONObject();
    /**
     * 1 while a successfully posted change has not yet shown up in a poll, 0 otherwise; only
     * HTTPPostTask sets it and only setMonitor clears it.
     */
    int postFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heater_activity);
        Bundle extras = getIntent().getExtras();

        // The same extra is read again by shareDevice and passed on unchanged.
        String json = extras.getString("json");

        //setting the click listeners of both toggles
        toggleConfig(R.id.Q1);
        toggleConfig(R.id.Q1_schedule);

        // Any JSON or task-start failure is only printed, so the screen keeps its layout defaults
        // and no polling starts.
        try {
            screenConfig(json);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }


    /**
     * Method screen configuration
     * @param json device data as a JSON string
     * @throws JSONException JSON Error
     */
    public void screenConfig(String json) throws JSONException, ExecutionException, InterruptedException {
        JSONObject deviceJson = new JSONObject(json);
        TextView textView = findViewById(R.id.name);
        textView.setText(deviceJson.getString(Constants.JSON_NAME));
        // UUID is stored before the fetch starts, because HTTPGetTask builds its URL from this
        // field.
        this.UUID = deviceJson.getString(Constants.UU_ID);

        HTTPGetTask monitor = new HTTPGetTask();
        monitor.execute();
    }

    /**
     * Method to read the toggle
     **/
    public boolean readToggle(int toggleID){
        // Returns the widget's current checked state with no server call; readWidgets uses it for
        // both toggles.
        ToggleButton toggleButton = findViewById(toggleID);
        if(toggleButton.isChecked()){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Method to configure a toggle button
     * @param toggleID id of the button
     */
    public void toggleConfig(final int toggleID) {
        ToggleButton toggleButton = findViewById(toggleID);
        // Only a user click fires this listener; checkToggleButtons calls setChecked, which does
        // not, so redrawing from server data never sends a post.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HTTPPostTask actionPost = null;
                try {
                    // By the time onClick runs, the toggle has already flipped, so readTogglePost
                    // sees the new state; a JSONException leaves actionPost null before execute is
                    // called.
                    actionPost = new HTTPPostTask(readTogglePost(toggleID));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                actionPost.execute();
            }
        });
    }

    /**
     * Builds the action body for one toggle, setting the same flag on both Q1 and Q2; for example,
     * turning R.id.Q1 on gives {"parameters":{"Q1":{Q1Status:true},"Q2":{Q2Status:true}}}.
     */
    public JSONObject readTogglePost(int toggleID) throws JSONException {
        ToggleButton toggle = findViewById(toggleID);
        JSONObject parameters = new JSONObject();
        JSONObject action = new JSONObject();
        JSONObject q1 = new JSONObject();
        JSONObject q2 = new JSONObject();

        // Any id other than the two toggles falls through, and the body carries empty Q1 and Q2
        // entries.
        switch (toggleID){
            case R.id.Q1:
                if(toggle.isChecked()){
                    q1.put(Constants.Q1Status, true);
                    q2.put(Constants.Q2Status, true);
                }
                else{
                    q1.put(Constants.Q1Status, false);
                    q2.put(Constants.Q2Status, false);
                }
                parameters.put("Q1",q1);
                parameters.put("Q2", q2);
                break;

            case R.id.Q1_schedule:
                if(toggle.isChecked()){
                    q1.put(Constants.autoQ1, true);
                    q2.put(Constants.autoQ2,true);
                }
                else{
                    q1.put(Constants.autoQ1, false);
                    q2.put(Constants.autoQ2,false);
                }
                parameters.put("Q1", q1);
                parameters.put("Q2", q2);
                break;
        }

        //updating desired device
        readWidgets();

        // readWidgets has just copied the whole screen into desiredDevice, so the check after a
        // successful post compares the full screen state, not just the changed flag.
        action.put("parameters", parameters);

        return action;
    }


    /**
     * The first of two chained 24-hour dialogs, both preset to the current time: this one picks
     * the turn-on time and passes it, with the pressed slot button's id, to turnOffTimePicker.
     */
    public void timePicker(final View view) {
        final int buttonId = view.getId();

        int hour;
        int min;
        Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePicker;
        timePicker = new TimePickerDialog(HeaterActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {

                // Hours and minutes are joined without zero padding, so 7 and 5 become "7:5".
                turnOffTimePicker(hour+":"+min,buttonId);

            }
        }, hour, min, true);
        timePicker.setTitle("Select Time");
        timePicker.show();
    }

    /**
     * The second dialog picks the turn-off time; only when it is confirmed does the slot button
     * change and a post go out, so cancelling it leaves the slot as it was.
     */
    public void turnOffTimePicker(final String turnOn, final int buttonId){
        int hour;
        int min;
        final Button button = findViewById(buttonId);
        Calendar calendar = Calendar.getInstance();
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePicker;
        timePicker = new TimePickerDialog(HeaterActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {

                // Writes the slot in the form getHour and getMin parse, for example "7:5 - 21:30".
                button.setText(turnOn+" - "+hour+":"+min);
                HTTPPostTask postTimes = null;

                try {
                    // desiredDevice is refreshed from the new button text before the post, so the
                    // later poll check compares against the new slot.
                    readWidgets();
                    postTimes = new HTTPPostTask(readQTimes(button.getId()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                postTimes.execute();

            }

        }, hour, min, true);
        timePicker.setTitle("Select Time");
        timePicker.show();
    }

    /**
     * Opens the sharing screen, passing along the same device JSON this activity was started with.
     */
    public void shareDevice(View view) {
        Bundle extras = getIntent().getExtras();
        String json = extras.getString("json");
        Intent intent = new Intent(this, ShareDeviceActivity.class);
        intent.putExtra("json", json);
        startActivity(intent);
    }

    /**
     * Applies the first fetched state to the widgets and starts the polling loop; if a key is
     * missing, the JSONException is thrown before the loop is scheduled, so no polling starts.
     */
    public void setConfig(JSONObject param) throws JSONException {

        JSONObject q1 = param.getJSONObject("Q1");
        JSONObject q2 = param.getJSONObject("Q2");

        //Setting the water heater power toggle button
        checkToggleButtons(R.id.Q1, q1.getBoolean(Constants.Q1Status), q2.getBoolean(Constants.Q2Status));

        //setting image
        setHeaterImage(q1.getBoolean(Constants.Q1Status), q2.getBoolean(Constants.Q2Status), R.id.Q1image);

        //scheduling system
        checkToggleButtons(R.id.Q1_schedule, q1.getBoolean(Constants.autoQ1), q2.getBoolean(Constants.autoQ2));
        // The single row of three slot buttons shows Q1's times, and setScheduleButtons blanks any
        // slot where Q2's times differ.
        setScheduleButtons(R.id.Q1_on1, R.id.Q1_on2, R.id.Q1_on3,q1.getJSONArray(Constants.turnOnHourQ1), q1.getJSONArray(Constants.turnOnMinQ1), q1.getJSONArray(Constants.turnOffHourQ1),
                q1.getJSONArray(Constants.turnOffMinQ1),q2.getJSONArray(Constants.turnOnHourQ2), q2.getJSONArray(Constants.turnOnMinQ2), q2.getJSONArray(Constants.turnOffHourQ2),
                q2.getJSONArray(Constants.turnOffMinQ2));



        //call a new monitor task after 2000ms in order to monitor the changes made by other
        //devices
        Handler handler = new Handler();
        // The Handler is created on the UI thread, so the runnable runs there; isDestroyed stops a
        // poll from starting after the activity has gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                MonitorTask monitorTask = new MonitorTask();
                monitorTask.execute();
            }}, 2000);

    }

    /**
     * This method will check if the monitor device (response from the server) has the expected info
     * desired device
     * @param monitor JSON received from the server
     * @throws JSONException JSON Error
     */
    public boolean verifyDesiredDevice(JSONObject monitor) throws JSONException {
        // Returns true when the polled Q1 and Q2 objects, minus the state and interval keys that
        // the screen never sets, match desiredDevice.
        JSONObject q1_monitor;
        JSONObject q2_monitor;

        //because some fields need no to be checked
        q1_monitor = monitor.getJSONObject("Q1");
        q2_monitor = monitor.getJSONObject("Q2");

        // remove changes the objects inside the polled JSON itself, which setMonitor has already
        // stored in monitorDevice.
        q1_monitor.remove("Q1state");
        q2_monitor.remove("Q2state");
        q1_monitor.remove("Q1interval");
        q2_monitor.remove("Q2interval");

        //join both objects again
        JSONObject current_monitor = new JSONObject();
        current_monitor.put("Q1", q1_monitor);
        current_monitor.put("Q2", q2_monitor);


        System.out.println(desiredDevice.toString());
        System.out.println(current_monitor.toString());

        // Compares serialized text, so both objects must hold the same keys and values and
        // serialize them in the same order; any difference keeps postFlag at 1.
        if(desiredDevice.toString().equals(current_monitor.toString())){
            return true;
        }
        return false;
    }

    /**
     * Handles each poll: while a post is pending it only checks for confirmation, otherwise it
     * redraws from server data, and in every case that does not throw it schedules the next poll
     * one second later.
     */
    public void setMonitor(JSONObject json) throws JSONException {

        //a failed poll (null) leaves the screen as it is until the next one
        JSONObject param = json == null ? null : json.getJSONObject("parameters");
        JSONObject q1;
        JSONObject q2;

        // Stores the parameters even when they are null, so after a failed poll monitorDevice is
        // null until the next successful one.
        monitorDevice = param;

        // While postFlag is 1 the widgets are not redrawn, so a poll taken before the server
        // applied the change cannot overwrite what the user just set.
        if(param != null && postFlag == 1){
            if(verifyDesiredDevice(param) == true){
                postFlag = 0;
            }
        }
        else if(param != null){
            q1 = param.getJSONObject("Q1");
            q2 = param.getJSONObject("Q2");

            //Setting the water heater power toggle button
            checkToggleButtons(R.id.Q1, q1.getBoolean(Constants.Q1Status), q2.getBoolean(Constants.Q2Status));

            //setting image
            setHeaterImage(q1.getBoolean(Constants.Q1Status), q2.getBoolean(Constants.Q2Status), R.id.Q1image);

            //scheduling system
            checkToggleButtons(R.id.Q1_schedule, q1.getBoolean(Constants.autoQ1), q2.getBoolean(Constants.autoQ2));
            setScheduleButtons(R.id.Q1_on1, R.id.Q1_on2, R.id.Q1_on3,q1.getJSONArray(Constants.turnOnHourQ1), q1.getJSONArray(Constants.turnOnMinQ1),
                    q1.getJSONArray(Constants.turnOffHourQ1), q1.getJSONArray(Constants.turnOffMinQ1),
                    q2.getJSONArray(Constants.turnOnHourQ2), q2.getJSONArray(Constants.turnOnMinQ2), q2.getJSONArray(Constants.turnOffHourQ2),
                    q2.getJSONArray(Constants.turnOffMinQ2));
        }

        //call a new monitor task after 1000ms in order to monitor the changes made by other
        //devices
        Handler handler = new Handler();
        // The loop runs for as long as the activity lives: each poll schedules the next, and a
        // JSONException earlier in this method ends the chain because it returns before this
        // point.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                MonitorTask monitorTask = new MonitorTask();
                monitorTask.execute();
            }}, 1000);
    }

    /**
     * Method to define image on and off based on the toggle button
     * @param toggle1 boolean status of the toggle button 1
     * @param toggle2 boolean status of the toggle button 2
     * @param imageid image id that will show the state of the heater (on or off)
     */
    public void setHeaterImage(boolean toggle1, boolean toggle2,int imageid){
        // Shows the "on" drawable only when both Q1 and Q2 report true; any other pair shows
        // "off".
        ImageView image = (ImageView)findViewById(imageid);
        if(toggle1 == true && toggle2 == true){
            image.setImageResource(R.drawable.water_heater_on);
        }
        else
            image.setImageResource(R.drawable.water_heater_off);
    }

    /**
     * Checks the toggle only when both flags are true, so a device with Q1 on and Q2 off shows as
     * off.
     */
    public void checkToggleButtons(final int ToggleId,boolean toggle1, boolean toggle2) {
        ToggleButton toggle = (ToggleButton)findViewById(ToggleId);

        if(toggle1 == true && toggle2 == true){
            toggle.setChecked(true);
        }
        else{
            toggle.setChecked(false);
        }
    }


    /**
     * Fills the three slot buttons from Q1's arrays, showing a slot only when Q2 holds the same
     * four values for it.
     */
    public void setScheduleButtons(int button1,int button2,int button3, JSONArray turnOn1Hour, JSONArray turnOn1Min, JSONArray turnOff1Hour, JSONArray turnOff1Min, JSONArray turnOn2Hour, JSONArray turnOn2Min, JSONArray turnOff2Hour, JSONArray turnOff2Min) throws JSONException {
        Button scheduleButton1 = (Button)findViewById(button1);
        Button scheduleButton2 = (Button)findViewById(button2);
        Button scheduleButton3 = (Button)findViewById(button3);

        int turnOnHour1;
        int turnOnMin1;
        int turnOffHour1;
        int turnOffMin1;

        // Reads indexes 0 to 2, so each array needs at least three entries or getString throws
        // JSONException.
        for(int i = 0; i < 3; i++){
            turnOnHour1 = Integer.parseInt(turnOn1Hour.getString(i));
            turnOnMin1 = Integer.parseInt(turnOn1Min.getString(i));
            turnOffHour1 = Integer.parseInt(turnOff1Hour.getString(i));
            turnOffMin1 = Integer.parseInt(turnOff1Min.getString(i));

            // -1 marks an unused slot; getHour and getMin send it for a blank button, so an empty
            // slot round-trips through the server.
            if( turnOnHour1 == -1 || turnOnMin1 == -1 || turnOffHour1 == -1 || turnOffMin1 == -1 ){
                //an empty slot clears its button
                (i == 0 ? scheduleButton1 : i == 1 ? scheduleButton2 : scheduleButton3).setText(Constants.EMPTY);
                continue;
            }

            if(i == 0) {
                // Slot text comes from Q1's values; when Q2 differs the button is set to "" rather
                // than Constants.EMPTY.
                if (compareTimes(turnOn1Hour, turnOn1Min, turnOff1Hour, turnOff1Min, turnOn2Hour, turnOn2Min, turnOff2Hour, turnOff2Min, i)) {
                    scheduleButton1.setText(buttonString(turnOn1Hour.getString(i), turnOn1Min.getString(i), turnOff1Hour.getString(i), turnOff1Min.getString(i)));
                } else {
                    scheduleButton1.setText("");
                }
            }
            else if(i == 1){
                if (compareTimes(turnOn1Hour, turnOn1Min, turnOff1Hour, turnOff1Min, turnOn2Hour, turnOn2Min, turnOff2Hour, turnOff2Min, i)) {
                    scheduleButton2.setText(buttonString(turnOn1Hour.getString(i), turnOn1Min.getString(i), turnOff1Hour.getString(i), turnOff1Min.getString(i)));
                } else {
                    scheduleButton2.setText("");
                }
            }
            else if(i == 2){
                if (compareTimes(turnOn1Hour, turnOn1Min, turnOff1Hour, turnOff1Min, turnOn2Hour, turnOn2Min, turnOff2Hour, turnOff2Min, i)) {
                    scheduleButton3.setText(buttonString(turnOn1Hour.getString(i), turnOn1Min.getString(i), turnOff1Hour.getString(i), turnOff1Min.getString(i)));
                } else {
                    scheduleButton3.setText("");
                }

            }
        }
    }

    /**
     * Compares index i of the four Q1 arrays with the four Q2 arrays as strings, so 7 and "7" are
     * equal but "07" and "7" are not.
     */
    public boolean compareTimes(JSONArray turnOn1Hour, JSONArray turnOn1Min, JSONArray turnOff1Hour, JSONArray turnOff1Min, JSONArray turnOn2Hour, JSONArray turnOn2Min, JSONArray turnOff2Hour, JSONArray turnOff2Min, int i) throws JSONException {
        if(turnOn1Hour.getString(i).equals(turnOn2Hour.getString(i)) && turnOn1Min.getString(i).equals(turnOn2Min.getString(i)) && turnOff1Hour.getString(i).equals(turnOff2Hour.getString(i)) && turnOff1Min.getString(i).equals(turnOff2Min.getString(i)))
            return true;
        else
            return false;
    }

    /**
     * Builds "onH:onM - offH:offM", for example "7:5 - 21:30"; getHour and getMin depend on this
     * exact layout.
     */
    public String buttonString(String turnOnHour1, String turnOnMin1,String turnOffHour1, String turnOffMin1){

        return (turnOnHour1+":"+turnOnMin1+" - "+turnOffHour1+":"+turnOffMin1);
    }

    /**
     * Rebuilds desiredDevice from every widget: both toggles, and the three slot buttons parsed
     * back into hour and minute arrays.
     */
    public void readWidgets() throws JSONException {
        JSONObject parameters = new JSONObject();
        JSONObject q1Json = new JSONObject();
        JSONObject q2Json = new JSONObject();
        JSONArray turnOnHourQ1 = new JSONArray();
        JSONArray turnOnMinQ1 = new JSONArray();
        JSONArray turnOffHourQ1 = new JSONArray();
        JSONArray turnOffMinQ1 = new JSONArray();
        JSONArray turnOnHourQ2 = new JSONArray();
        JSONArray turnOnMinQ2 = new JSONArray();
        JSONArray turnOffHourQ2 = new JSONArray();
        JSONArray turnOffMinQ2 = new JSONArray();

        //read the schedule buttons and put the times in the Q1 arrays
        turnOnHourQ1.put(getHour(R.id.Q1_on1, 1));
        turnOnHourQ1.put(getHour(R.id.Q1_on2, 1));
        turnOnHourQ1.put(getHour(R.id.Q1_on3, 1));
        turnOnMinQ1.put(getMin(R.id.Q1_on1, 1));
        turnOnMinQ1.put(getMin(R.id.Q1_on2, 1));
        turnOnMinQ1.put(getMin(R.id.Q1_on3, 1));
        // Q = 2 picks the part after the dash, so these arrays hold the turn-off times.
        turnOffHourQ1.put(getHour(R.id.Q1_on1, 2));
        turnOffHourQ1.put(getHour(R.id.Q1_on2, 2));
        turnOffHourQ1.put(getHour(R.id.Q1_on3, 2));
        turnOffMinQ1.put(getMin(R.id.Q1_on1, 2));
        turnOffMinQ1.put(getMin(R.id.Q1_on2, 2));
        turnOffMinQ1.put(getMin(R.id.Q1_on3, 2));

        //read the same schedule buttons and put the times in the Q2 arrays
        turnOnHourQ2.put(getHour(R.id.Q1_on1, 1));
        // Q2 is filled from the same three buttons, so both channels always get identical
        // schedules, which is what setScheduleButtons needs before it shows a slot.
        turnOnHourQ2.put(getHour(R.id.Q1_on2, 1));
        turnOnHourQ2.put(getHour(R.id.Q1_on3, 1));
        turnOnMinQ2.put(getMin(R.id.Q1_on1, 1));
        turnOnMinQ2.put(getMin(R.id.Q1_on2, 1));
        turnOnMinQ2.put(getMin(R.id.Q1_on3, 1));
        turnOffHourQ2.put(getHour(R.id.Q1_on1, 2));
        turnOffHourQ2.put(getHour(R.id.Q1_on2, 2));
        turnOffHourQ2.put(getHour(R.id.Q1_on3, 2));
        turnOffMinQ2.put(getMin(R.id.Q1_on1, 2));
        turnOffMinQ2.put(getMin(R.id.Q1_on2, 2));
        turnOffMinQ2.put(getMin(R.id.Q1_on3, 2));
        // The status and auto keys are literal strings here, while readTogglePost and setConfig
        // use Constants; verifyDesiredDevice only matches if these are the same keys the server
        // returns.
        if(readToggle(R.id.Q1) == true){
            q1Json.put("Q1status", true);
            q2Json.put("Q2status", true);
        }
        else{
            q1Json.put("Q1status", false);
            q2Json.put("Q2status", false);
        }

        if(readToggle(R.id.Q1_schedule) == true){
            q1Json.put("autoQ1", true);
            q2Json.put("autoQ2", true);
        }
        else{
            q1Json.put("autoQ1", false);
            q2Json.put("autoQ2", false);
        }

        //q ones
        q1Json.put(Constants.turnOnHourQ1, turnOnHourQ1);
        q1Json.put(Constants.turnOnMinQ1, turnOnMinQ1);
        q1Json.put(Constants.turnOffHourQ1, turnOffHourQ1);
        q1Json.put(Constants.turnOffMinQ1, turnOffMinQ1);

        //q twos
        q2Json.put(Constants.turnOnHourQ2, turnOnHourQ2);
        q2Json.put(Constants.turnOnMinQ2, turnOnMinQ2);
        q2Json.put(Constants.turnOffHourQ2, turnOffHourQ2);
        q2Json.put(Constants.turnOffMinQ2, turnOffMinQ2);


        parameters.put("Q1", q1Json);
        parameters.put("Q2", q2Json);
        // Replaces the whole object, so nothing from an earlier desired state carries over.
        desiredDevice = parameters;
    }

    /**
     * Returns the hour of the turn-on part (Q = 1) or the turn-off part (Q = 2) of a slot button,
     * as a string; "7:5 - 21:30" gives "7" or "21".
     */
    public String getHour(int button,int Q){
        String buttonTxt;
        String numbers[];
        String numbers1[];
        Button turnOn = findViewById(button);
        buttonTxt = turnOn.getText().toString();


        // A blank button gives "-1"; the same marker is returned when Q is neither 1 nor 2.
        if(buttonTxt.equals("")){
            return "-1";
        }

        // "7:5 - 21:30" splits into "7:5 " and " 21:30", keeping the spaces around the dash.
        numbers = buttonTxt.split("-");

        //then I split the turn ons and turn offs
        if(Q == 1){
            //numbers1 = turn ons
            numbers1 = numbers[0].split(":");
            return numbers1[0];
        }
        else if(Q == 2){
            numbers1 = numbers[1].split(":");
            // Drops the leading space, so " 21" becomes "21".
            numbers1[0]=numbers1[0].substring(1, numbers1[0].length());

            return numbers1[0];
        }

        return "-1";
    }

    /**
     * Returns the minute of the turn-on part (Q = 1) or the turn-off part (Q = 2); "7:5 - 21:30"
     * gives "5" or "30".
     */
    public String getMin(int button,int Q){
        String buttonTxt;
        String numbers[];
        String numbers1[];
        Button turnOn = findViewById(button);
        buttonTxt = turnOn.getText().toString();



        if(buttonTxt.equals("")){
            return "-1";
        }

        numbers = buttonTxt.split("-");

        //then I split the turn ons and turn offs
        if(Q == 1){
            //numbers1 = turn ons
            numbers1 = numbers[0].split(":");
            // Drops the trailing space that split left before the dash, so "5 " becomes "5".
            numbers1[1] = numbers1[1].substring(0, numbers1[1].length()-1);
            return numbers1[1];
        }
        else if(Q == 2){
            numbers1 = numbers[1].split(":");
            return numbers1[1];
        }

        return "-1";
    }

    /**
     * Blanks all three slots, refreshes desiredDevice, and posts the resulting schedule arrays.
     */
    public void cleanSchedule(View view) throws JSONException {

        Button buttonClean1 = findViewById(R.id.Q1_on1);
        Button buttonClean2 = findViewById(R.id.Q1_on2);
        Button buttonClean3 = findViewById(R.id.Q1_on3);

        buttonClean1.setText(Constants.EMPTY);
        buttonClean2.setText(Constants.EMPTY);
        buttonClean3.setText(Constants.EMPTY);

        readWidgets();

        HTTPPostTask clearSchedule = null;
        try {
            // 1 is not a button id; readQTimes accepts it so that this call still gets the
            // schedule body.
            clearSchedule = new HTTPPostTask(readQTimes(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        clearSchedule.execute();
    }

    /**
     * Builds an action body holding only the schedule arrays, with no status or auto flags, read
     * from the three slot buttons for both Q1 and Q2.
     */
    public JSONObject readQTimes(int button) throws JSONException {
        JSONObject jsonQTimes = new JSONObject();
        if(button == R.id.Q1_on1 || button == R.id.Q1_on2 || button == R.id.Q1_on3 || button == 1){
            JSONObject parameters = new JSONObject();
            JSONObject q1Json = new JSONObject();
            JSONObject q2Json = new JSONObject();
            JSONArray turnOnHourQ1 = new JSONArray();
            JSONArray turnOnMinQ1 = new JSONArray();
            JSONArray turnOffHourQ1 = new JSONArray();
            JSONArray turnOffMinQ1 = new JSONArray();
            JSONArray turnOnHourQ2 = new JSONArray();
            JSONArray turnOnMinQ2 = new JSONArray();
            JSONArray turnOffHourQ2 = new JSONArray();
            JSONArray turnOffMinQ2 = new JSONArray();

            //read the schedule buttons and put the times in the Q1 arrays
            turnOnHourQ1.put(getHour(R.id.Q1_on1, 1));
            turnOnHourQ1.put(getHour(R.id.Q1_on2, 1));
            turnOnHourQ1.put(getHour(R.id.Q1_on3, 1));
            turnOnMinQ1.put(getMin(R.id.Q1_on1, 1));
            turnOnMinQ1.put(getMin(R.id.Q1_on2, 1));
            turnOnMinQ1.put(getMin(R.id.Q1_on3, 1));
            turnOffHourQ1.put(getHour(R.id.Q1_on1, 2));
            turnOffHourQ1.put(getHour(R.id.Q1_on2, 2));
            turnOffHourQ1.put(getHour(R.id.Q1_on3, 2));
            turnOffMinQ1.put(getMin(R.id.Q1_on1, 2));
            turnOffMinQ1.put(getMin(R.id.Q1_on2, 2));
            turnOffMinQ1.put(getMin(R.id.Q1_on3, 2));

            //read the same schedule buttons and put the times in the Q2 arrays
            turnOnHourQ2.put(getHour(R.id.Q1_on1, 1));
            turnOnHourQ2.put(getHour(R.id.Q1_on2, 1));
            turnOnHourQ2.put(getHour(R.id.Q1_on3, 1));
            turnOnMinQ2.put(getMin(R.id.Q1_on1, 1));
            turnOnMinQ2.put(getMin(R.id.Q1_on2, 1));
            turnOnMinQ2.put(getMin(R.id.Q1_on3, 1));
            turnOffHourQ2.put(getHour(R.id.Q1_on1, 2));
            turnOffHourQ2.put(getHour(R.id.Q1_on2, 2));
            turnOffHourQ2.put(getHour(R.id.Q1_on3, 2));
            turnOffMinQ2.put(getMin(R.id.Q1_on1, 2));
            turnOffMinQ2.put(getMin(R.id.Q1_on2, 2));
            turnOffMinQ2.put(getMin(R.id.Q1_on3, 2));
            //q ones
            q1Json.put(Constants.turnOnHourQ1, turnOnHourQ1);
            q1Json.put(Constants.turnOnMinQ1, turnOnMinQ1);
            q1Json.put(Constants.turnOffHourQ1, turnOffHourQ1);
            q1Json.put(Constants.turnOffMinQ1, turnOffMinQ1);

            //q twos
            q2Json.put(Constants.turnOnHourQ2, turnOnHourQ2);
            q2Json.put(Constants.turnOnMinQ2, turnOnMinQ2);
            q2Json.put(Constants.turnOffHourQ2, turnOffHourQ2);
            q2Json.put(Constants.turnOffMinQ2, turnOffMinQ2);

            parameters.put("Q1", q1Json);
            parameters.put("Q2", q2Json);

            jsonQTimes.put("parameters", parameters);
            return jsonQTimes;
        }
        else{
            // For any other id the body is an empty object, which would still be posted as-is.
            return jsonQTimes;
        }

    }

 /**
  * Fetches the device's monitor JSON once, for the first screen fill; the network call runs off
  * the UI thread and the result is applied on it.
  */
 public class HTTPGetTask extends AsyncTask<Void,Void,JSONObject>{

     @Override
     protected JSONObject doInBackground(Void... voids) {
         String data = null;
         JSONObject monitorJson = null;

         try {
             URL url = new URL("http://heater-api.example/api/devices/"+UUID+"/monitor");
             HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
             urlConnection.setRequestMethod("GET");
             urlConnection.setRequestProperty("Accept","application/json");

             int responseCode = urlConnection.getResponseCode();
             if (responseCode == HttpURLConnection.HTTP_OK) {
                 BufferedReader in = new BufferedReader(new InputStreamReader(
                         urlConnection.getInputStream()));
                 String output;
                 // Each line overwrites data, so only the last line is parsed, and a body spread
                 // over several lines would not parse as a whole object.
                 while ((output = in.readLine()) != null) {
                     data = output;
                 }
                 in.close();
             }
             urlConnection.disconnect();
             // data stays null on a non-200 response, so the task returns null rather than
             // throwing.
             if(data != null) {
                 monitorJson = new JSONObject(data);
             }

         } catch (MalformedURLException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         } catch (JSONException e) {
             e.printStackTrace();
         }
         return monitorJson;
     }

     @Override
     protected void onPostExecute(JSONObject jsonObject) {
         super.onPostExecute(jsonObject);
         try {
             // Without a response the toast is shown and setConfig is skipped, so the polling
             // loop, which only setConfig starts, never begins.
             if(jsonObject == null) {
                 Toast.makeText(HeaterActivity.this, Constants.NO_ANSWER, Toast.LENGTH_LONG).show();
                 return;
             }
             setConfig(jsonObject.getJSONObject("parameters"));
         } catch (JSONException e) {
             e.printStackTrace();
         }
     }
 }

/**
 * Posts one action body to the device's action endpoint behind a blocking progress dialog and
 * records whether the server answered 200.
 */
public class HTTPPostTask extends AsyncTask<Void, Void, Void>{

    /**JSONObject for the parameters**/
    public JSONObject parameters = null;
    public String uuid = null;
    private ProgressDialog dialog;
    private boolean sent = false;

    public HTTPPostTask(JSONObject parameters){
         // UUID is copied when the task is built, so a later change to the field does not affect a
         // task already created.
         this.uuid = UUID;
         this.parameters = parameters;
         dialog = new ProgressDialog(HeaterActivity.this);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.setMessage("Sending.....");
        // A non-cancelable dialog keeps the user from starting another action until this post
        // finishes.
        dialog.setCancelable(false);
        dialog.show();
    }


    @Override
    protected Void doInBackground(Void... voids) {
        try {
            URL url = new URL("http://heater-api.example/api/devices/"+uuid+"/action");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(parameters.toString());
            int responseCode = connection.getResponseCode();
            System.out.println(responseCode);
            // sent stays false for any non-200 code and for any IOException, which is swallowed
            // here.
            sent = responseCode == HttpURLConnection.HTTP_OK;
            wr.flush();
            wr.close();
            connection.disconnect();

        } catch (IOException e) {

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        if (dialog.isShowing()){
            dialog.dismiss();
        }

        //only a change that the server took is waited for
        if(sent) {
            // Polling now only checks for confirmation until the server's state matches
            // desiredDevice.
            postFlag = 1;
        }
        else {
            Toast.makeText(HeaterActivity.this, Constants.NO_ANSWER, Toast.LENGTH_LONG).show();
        }
    }
}

    /**
     * This class is to update the monitor device (that are seen in screen of the app)
     */
    public class MonitorTask extends AsyncTask<Void,Void,JSONObject>{

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Same GET as HTTPGetTask, but the result goes to setMonitor, which accepts null and
            // keeps the loop running.
            String data = null;
            JSONObject monitorJson = null;

            try {
                URL url = new URL("http://heater-api.example/api/devices/"+UUID+"/monitor");
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Accept","application/json");

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));
                    String output;
                    while ((output = in.readLine()) != null) {
                        data = output;
                    }
                    in.close();
                }
                urlConnection.disconnect();
                if(data != null) {
                    monitorJson = new JSONObject(data);
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return monitorJson;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            try {
                // If setMonitor throws, it has not yet scheduled the next poll, so the monitoring
                // chain ends here.
                setMonitor(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

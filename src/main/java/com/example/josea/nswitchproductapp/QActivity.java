/*
 * Shows and edits one output of a switch device: on/off state, automatic mode, three daily on/off
 * programs, manual-on minutes, load in watts and billing restart day, plus usage and cost figures.
 * onCreate takes the device JSON and the chosen output from the intent, getConfig picks the JSON
 * key names for that output and starts HTTPGetTask, and setConfig uses its result to fill the
 * widgets, decide power mode and start MonitorTask, which setMonitor re-runs about once a second.
 * Each edit changes a widget first; then readDesiredWidget snapshots all widgets into desiredJson,
 * and an HTTPPostTask posts a partial parameters object to the action endpoint and polls until the
 * device reports the desired state. Widget text doubles as state, since schedule, load, manual and
 * auto buttons are parsed back into JSON, while qBool, powerMode and dayFlag are shared between UI
 * callbacks and tasks.
 */
package com.example.josea.nswitchproductapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In power mode the screen drives Q1 and Q2 together as one switch: each write goes to both
 * outputs, and most displayed values are shown only when both outputs agree.
 */
public class QActivity extends AppCompatActivity {

    /**
     * Device JSON as received; kept so the back handler can pass it on to DeviceActivity
     * unchanged.
     */
    String deviceString = null;
    /**
     * Device id read in getConfig before any task starts; every request URL is built from it.
     */
    String UUID = null;
    /**
     * JSON string holding the selected "output"; setConfig parses it again to choose the
     * sub-object and power mode.
     */
    String outputString = null;
    /**
     * JSON key names of the selected output's schedule arrays, set by getConfig; they stay null
     * when the output is not Q1, Q2 or Q3.
     */
    String turnOnH = null;
    String turnOnM = null;
    String turnOffH = null;
    String turnOffM = null;
    /**
     * Key of the selected output's auto flag; it also decides which on/off strings the auto button
     * uses.
     */
    String autoQSelected = null;
    /**
     * Output name taken from "output"; used as the sub-object key in both requests and monitor
     * responses.
     */
    String qSelected = null;
    String qStatus = null;
    String manualOn = null;
    /**
     * Keys for the selected output's load, current consumption and last-month consumption, such as
     * "power2", "consumedPower2" and "consume2" for Q2.
     */
    String powerSelected = null;
    String consumedPowerSelected = null;
    String consumedSelected = null;
    /**
     * Set only by setConfig, and only to true, when the device is in power mode and the selected
     * output is Constants.Q2.
     */
    boolean powerMode = false;

    /**
     * On/off state shown on the main button; the setters copy it from the device, qStatusFunction
     * flips it, and readDesiredWidget and readQStatus send it.
     */
    boolean qBool = false;
    /**
     * True while a restart-day change is awaiting confirmation, so HTTPPostTask compares
     * restartDay instead of the full widget state.
     */
    boolean dayFlag = false;

    /**
     * Widget snapshot written by readDesiredWidget and compared by HTTPPostTask against the
     * device's reported settings.
     */
    JSONObject desiredJson = new JSONObject();

    /**
     * Finishes through the default back handling, then opens DeviceActivity with the same device
     * JSON under "json" so that screen can be rebuilt from it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, DeviceActivity.class);

        intent.putExtra("json", deviceString);
        startActivity(intent);
    }

    /**
     * Expects two string extras: "json", the device object, and "device", an object with the
     * selected "output". Listeners are attached first, so the collapsible sections still respond
     * if getConfig throws; that JSONException is only printed, and then no settings request is
     * started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.q_activity_layout);
        //get back button no showing(also arrow home)
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        //get java object from intent
        Bundle bundle = getIntent().getExtras();
        deviceString = bundle.getString("json"); //json object as string
        outputString = bundle.getString("device");//get selected device as String
        //activate check box
        setupConfigCheckBox();
        setupPowerCheckBox();

        try {
            getConfig(deviceString, outputString); //read device config and request its settings
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //code for listening for new check box click
    public void setupConfigCheckBox() {
        // Collapses the config section by setting its height to 0 rather than changing its
        // visibility, and restores it with WRAP_CONTENT; width stays MATCH_PARENT in both states.
        final CheckBox checkBox = (CheckBox) findViewById(R.id.config_list);

        // A layout without this check box simply gets no listener.
        if (checkBox == null) {
            return;
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0,
                                         boolean isChecked) {
                if (isChecked) {
                    //show layout
                    LinearLayout myLayout = (LinearLayout) findViewById(R.id.config_layout);
                    ViewGroup.LayoutParams params = myLayout.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    myLayout.setLayoutParams(params);

                } else {
                    //hide layout
                    LinearLayout myLayout = (LinearLayout) findViewById(R.id.config_layout);
                    ViewGroup.LayoutParams params = myLayout.getLayoutParams();
                    params.height = 0;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    myLayout.setLayoutParams(params);

                }

            }
        });
    }
    //show or hide the power layout
    public void setupPowerCheckBox() {
        // Same height toggle as setupConfigCheckBox, applied to the power section.
        final CheckBox checkBox = (CheckBox) findViewById(R.id.power_list);

        if (checkBox == null) {
            return;
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0,
                                         boolean isChecked) {
                if (isChecked) {
                    //show layout
                    LinearLayout myLayout = (LinearLayout) findViewById(R.id.power_layout);
                    ViewGroup.LayoutParams params = myLayout.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    myLayout.setLayoutParams(params);

                } else {
                    //hide layout
                    LinearLayout myLayout = (LinearLayout) findViewById(R.id.power_layout);
                    ViewGroup.LayoutParams params = myLayout.getLayoutParams();
                    params.height = 0;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    myLayout.setLayoutParams(params);
                }

            }
        });
    }

    //Change Load value manually
    public void changePowerValue(View view) {
        // Takes a View so it can serve as a click handler; the clicked button's id is passed on so
        // the dialog writes its result back into that same button.
        numberPickerAlertBoxLoad(view.getId());
    }
    //Change Restart day of month manually
    public void changePowerDay(View view) {
        // Same pattern for the billing restart day button.
        numberPickerAlertBoxDay(view.getId());
    }
    //Set Load
    public void numberPickerAlertBoxLoad(int button) {
        // Asks for a whole-number load in watts and, on YES, shows it on the given button with a
        // "W" suffix before posting it.
        final Button button1 = (Button) findViewById(button);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("");
        alert.setMessage("Please enter Load in Watts(W)");

        final EditText input = new EditText(this);
        // Numeric input type without signed or decimal flags, so the keyboard offers digits only;
        // the text may still be empty.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The suffix is set before readDesiredWidget, which reads the load button
                // (R.id.changeP) and cuts off its last character; for input 60 the button shows
                // "60W" and the desired power becomes "60".
                String s = input.getText().toString() + "W";
                button1.setText(s);
                try {
                    // desiredJson is refreshed first so the post task compares the device's
                    // reported settings with the full widget state, not only with the value being
                    // sent.
                    readDesiredWidget();
                    // Only the load is posted; getPower decides whether it goes to the selected
                    // output or to both outputs.
                    new HTTPPostTask(getPower(input.getText().toString())).execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // NO closes the dialog without changing the button or sending anything.
        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        alert.show();
    }
    //Set Restart day of month
    public void numberPickerAlertBoxDay(int button) {
        // Accepts only 1 to 5 as restart day; anything else, including empty or non-numeric text,
        // closes the dialog with no change and no request.
        final Button button1 = (Button) findViewById(button);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Start billing cycle day");
        alert.setMessage("write a number bitween day 1 and day 5");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Example: input "3" passes both bounds, the button becomes "Day 3" and the
                    // request body is the restartDay object from getRestartDay.
                    if(Integer.parseInt(input.getText().toString()) > 0 && Integer.parseInt(input.getText().toString()) < 6) {
                        String s = "Day " + input.getText().toString();
                        button1.setText(s);
                        try {
                            readDesiredWidget();
                            // dayFlag is set before the task starts because desiredJson holds no
                            // restart day; the flag makes the task's confirmation loop compare
                            // only restartDay.
                            dayFlag = true;
                            new HTTPPostTask(getRestartDay(input.getText().toString())).execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NumberFormatException e) {
                    // Empty or non-numeric input is ignored
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });


        alert.show();
    }
    //get restart day in json format
    public JSONObject getRestartDay(String restartDay) throws JSONException {

        // Builds {"parameters": {"restartDay": value}} with the literal key "parameters", the same
        // shape checkDay reads back from the monitor response; the value stays a string.
        JSONObject master = new JSONObject();
        JSONObject parameters = new JSONObject();

        parameters.put("restartDay", restartDay);

        master.put("parameters", parameters);

        return master;
    }
    //get power information in json format
    public JSONObject getPower(String power) throws JSONException {

        // In power mode the same value goes to both outputs, as power1 under Constants.Q1 and
        // power2 under Constants.Q2, so they stay equal and QPowerP keeps showing them. Otherwise
        // only the selected output gets it under its own power key: for output Q3 and input "60"
        // the parameters object holds {"Q3": {"power3": "60"}}.
        if(powerMode) {
            JSONObject master = new JSONObject();
            JSONObject parameters = new JSONObject();
            JSONObject q1 = new JSONObject();
            JSONObject q2 = new JSONObject();

            q1.put("power1", power);
            q2.put("power2", power);

            parameters.put(Constants.Q1, q1);
            parameters.put(Constants.Q2, q2);

            master.put(Constants.JSON_PARAMETERS, parameters);

            return master;
        }else{
            JSONObject master = new JSONObject();
            JSONObject parameters = new JSONObject();
            JSONObject q = new JSONObject();

            q.put(powerSelected, power);

            parameters.put(qSelected, q);

            master.put(Constants.JSON_PARAMETERS, parameters);

            return master;
        }
    }
    //get json parameters from lamp
    public void getConfig(String json, String output) throws JSONException {

        // Both arguments are JSON strings; a malformed one, or a missing "output", name or UUID
        // key, throws before any request is made.
        JSONObject device = new JSONObject(json);
        JSONObject outputQ = new JSONObject(output);
        //qSelected = Q1 or Q2 or Q3
        qSelected = outputQ.getString("output");
        //Change text in top of the layout
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(device.getString(Constants.JSON_NAME));

        TextView selected_q = (TextView) findViewById(R.id.selected_q);
        selected_q.setText(outputQ.getString("output"));

        //set values to global variables
        if(qSelected.equals("Q1")){
            turnOnH = Constants.turnOnHourQ1;
            turnOnM = Constants.turnOnMinQ1;
            turnOffH = Constants.turnOffHourQ1;
            turnOffM = Constants.turnOffMinQ1;
            autoQSelected = Constants.autoQ1;
            qStatus = Constants.Q1Status;
            manualOn = Constants.manualOn1;
            powerSelected = "power1";
            consumedPowerSelected = "consumedPower1";
            consumedSelected = "consume1";
        }else if(qSelected.equals("Q2")){
            turnOnH = Constants.turnOnHourQ2;
            turnOnM = Constants.turnOnMinQ2;
            turnOffH = Constants.turnOffHourQ2;
            turnOffM = Constants.turnOffMinQ2;
            autoQSelected = Constants.autoQ2;
            qStatus = Constants.Q2Status;
            manualOn = Constants.manualOn2;
            powerSelected = "power2";
            consumedPowerSelected = "consumedPower2";
            consumedSelected = "consume2";
        }else if(qSelected.equals("Q3")){
            turnOnH = Constants.turnOnHourQ3;
            turnOnM = Constants.turnOnMinQ3;
            turnOffH = Constants.turnOffHourQ3;
            turnOffM = Constants.turnOffMinQ3;
            autoQSelected = Constants.autoQ3;
            qStatus = Constants.Q3Status;
            manualOn = Constants.manualOn3;
            powerSelected = "power3";
            consumedPowerSelected = "consumedPower3";
            consumedSelected = "consume3";
        }

        // UUID is set before the task starts, because the task's background work builds the URL
        // from this field.
        UUID = device.getString(Constants.UU_ID);

        //make Task to get device settings
        HTTPGetTask httpGetTask = new HTTPGetTask();

        // The GET result reaches setConfig, which fills the screen and starts the repeating
        // monitor poll.
        httpGetTask.execute();//start the Get Task
    }

    //Q get task
    public class HTTPGetTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Progress dialog tied to the activity; it is created with the task and shown in
         * onPreExecute.
         */
        private ProgressDialog dialog = new ProgressDialog(QActivity.this);

        HTTPGetTask() {}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.setMessage("Getting device settings.....");
            // Non-cancelable: the screen stays blocked until onPostExecute dismisses the dialog.
            dialog.setCancelable(false);
            dialog.show();
        }
        //getting the device settings
        @Override
        protected JSONObject doInBackground(Void... params) {

            //Make a base url string for the urls to be appended to
            final String baseURL = "http://device-api.example/api/devices/";
            // Stays null unless an HTTP 200 response with a parsable last line arrives; I/O and
            // JSON failures also end with null.
            JSONObject monitor = null;

            try {

                URL url = new URL(baseURL + UUID + "/monitor");//construct URL
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();//open connection
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");//conection property
                String output = null;
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {//read the answer, keeping the last line
                    BufferedReader reader = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                    String line;
                    // Only the last line of the body survives the loop, so a multi-line body would
                    // be parsed from its final line alone.
                    while ((line = reader.readLine()) != null)
                        output = line;
                    reader.close();
                }

                connection.disconnect();

                //now store parameters to the monitor JSON
                if (output != null)
                    monitor = new JSONObject(output);


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return monitor;
        }

        @Override
        protected void onPostExecute(JSONObject monitor) {
            super.onPostExecute(monitor);
            if (dialog.isShowing())
                dialog.dismiss();
            try {
                // A null result shows NO_ANSWER and returns before setConfig, so monitor polling
                // is not started in this case.
                if (monitor == null) {
                    Toast.makeText(QActivity.this, Constants.NO_ANSWER, Toast.LENGTH_LONG).show();
                    return;
                }
                //set up activity with current settings
                setConfig(monitor.getJSONObject("parameters"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //Check for N switch or P switch
    public void setConfig(JSONObject monitor) throws JSONException {
        // Receives the monitor's parameters object, not the whole response. The first MonitorTask
        // starts only after every widget was filled without a JSONException; an exception here
        // leaves the screen without polling.
        JSONObject output = new JSONObject(outputString);
        if(monitor.getString(Constants.DEVICE_MODE).equals(Constants.POWER_MODE))
            if(output.getString("output").equals(Constants.Q2))
                powerMode = true;

        //restart day of month
        Button restartDay = (Button) findViewById(R.id.billing_day);
        // getString throws if restartDay is missing, which aborts the rest of the setup.
        restartDay.setText("Day " + monitor.getString("restartDay"));

        // Power mode reads both sub-objects and shows values only where Q1 and Q2 agree; the other
        // path reads the single output object named in outputString.
        if(powerMode) {
            TextView selected_q = (TextView) findViewById(R.id.selected_q);
            selected_q.setText("Power switch");
            //get both sub-object
            JSONObject q1 = monitor.getJSONObject(Constants.Q1);
            JSONObject q2 = monitor.getJSONObject(Constants.Q2);
            //Set layout for power switch with number picker function
            // from json object
            setManualOnP(q1, q2);
            QStatusP(q1, q2);
            QAutoP(q1, q2);
            QScheduleP(q1, q2);
            //get up date power
            QPowerP(q1, q2);
        }else{
            // Same key as qSelected, read again from outputString.
            JSONObject q = monitor.getJSONObject(output.getString("output"));
            //Set layout for Nswitch with number picker function
            // from json object
            //(Must know which Q)
            setManualOn(q);
            QStatus(q);
            QAuto(q);
            QSchedule(q);
            QPower(q);
        }
        //start second task that check for power consumption
        new MonitorTask().execute();

    }
    //get power information from json and change text
    public void QPowerP(JSONObject q1, JSONObject q2) throws JSONException {
        // When power1 and power2 differ the button keeps its previous text, so a mismatch is never
        // displayed.
        Button power = (Button) findViewById(R.id.changeP);
        if(q1.getString("power1").equals(q2.getString("power2")))
            power.setText(q1.getString("power1")+ "W");
    }
    public void QPower(JSONObject q) throws JSONException {
        // Appends "W" so the text has the form readDesiredWidget later strips; for "60" it shows
        // "60W".
        Button power = (Button) findViewById(R.id.changeP);
        power.setText(q.getString(powerSelected)+ "W");
    }
    //number picker function
    public void numberPickerAlertBox(int button) {
        //Layout for manual on
        final Button button1 = (Button) findViewById(button);
        // Asks for the manual-on duration in minutes; on YES the digits go on the button without a
        // suffix and are posted through getManualOn.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("");
        alert.setMessage("Enter amount of minutes on");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alert.setView(input);

        alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw text is written first, because readDesiredWidget and getManualOn both
                // take the value from the button rather than from the dialog; empty input
                // therefore sends an empty string.
                String s = input.getText().toString();
                button1.setText(s);
                try {
                    readDesiredWidget();
                    new HTTPPostTask(getManualOn(button1.getText().toString())).execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alert.show();
    }
    //get json object for manual on
    public JSONObject getManualOn(String manualOnCount) throws JSONException {
        // Mirrors getPower: power mode writes the same count under the manualOn1 key in Q1 and the
        // manualOn2 key in Q2, otherwise only the selected output's manual-on key is sent; the
        // count stays a string.
        if(powerMode) {
            JSONObject master = new JSONObject();
            JSONObject parameters = new JSONObject();
            JSONObject q1 = new JSONObject();
            JSONObject q2 = new JSONObject();

            q1.put(Constants.manualOn1, manualOnCount);
            q2.put(Constants.manualOn2, manualOnCount);

            parameters.put(Constants.Q1, q1);
            parameters.put(Constants.Q2, q2);

            master.put(Constants.JSON_PARAMETERS, parameters);

            return master;
        }else {
            JSONObject master = new JSONObject();
            JSONObject parameters = new JSONObject();
            JSONObject q = new JSONObject();

            q.put(manualOn, manualOnCount);

            parameters.put(qSelected, q);

            master.put(Constants.JSON_PARAMETERS, parameters);

            return master;
        }
    }

    /*
    second task that repeatedly gets information from q lamp
     */
    public class MonitorTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Same single GET as HTTPGetTask but without a progress dialog, so the repeated polls do
         * not block the screen; failures return null.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {

            //Make a base url string for the urls to be appended to
            final String baseURL = "http://device-api.example/api/devices/";
            JSONObject monitor = null;

            try {

                URL url = new URL(baseURL + UUID + "/monitor");//construct URL
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();//open connection
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");//conection property
                String output = null;
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {//read the answer, keeping the last line
                    BufferedReader reader = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                    String line;
                    while ((line = reader.readLine()) != null)
                        output = line;
                    reader.close();
                }

                connection.disconnect();

                //now store parameters to the monitor JSON
                if (output != null)
                    monitor = new JSONObject(output);



            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return monitor;
        }

        @Override
        protected void onPostExecute(JSONObject monitor) {
            super.onPostExecute(monitor);
            try {
                // A null result is passed on as well: setMonitor skips the widget update but still
                // schedules the next poll.
                setMonitor(monitor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //set layout from json object
    public void setMonitor(JSONObject monitor) throws JSONException {
        //a failed poll (null) leaves the layout as it is until the next one
        if (monitor != null) {
            //set monthly schedule
            //get String day of month
            Button restartDay = (Button) findViewById(R.id.billing_day);
            // Unlike setConfig, this receives the whole response and goes through the parameters
            // key itself.
            restartDay.setText("Day " + monitor.getJSONObject(Constants.JSON_PARAMETERS).getString("restartDay"));

            // The same widget setters as in setConfig run on every successful poll, so server
            // values replace the widget text about once a second.
            if(powerMode){
                JSONObject parameters = monitor.getJSONObject(Constants.JSON_PARAMETERS);
                //get both sub-object
                JSONObject q1 = parameters.getJSONObject(Constants.Q1);
                JSONObject q2 = parameters.getJSONObject(Constants.Q2);
                setManualOnP(q1, q2);
                QStatusP(q1, q2);
                QAutoP(q1, q2);
                QScheduleP(q1, q2);
                QPowerP(q1, q2);
            }else{
                JSONObject q = monitor.getJSONObject("parameters").getJSONObject(qSelected);
                QStatus(q);
                QAuto(q);
                QSchedule(q);
                setManualOn(q);
                QPower(q);
            }
            //get up date power
            CalculatePower(monitor.getJSONObject(Constants.JSON_PARAMETERS));
        }

        //handler that delays the next monitor task (this way there is actually a 1 second difference between tasks)
        Handler handler = new Handler();
        // The Handler is created on the UI thread, so the delayed Runnable runs there. The 1000 ms
        // wait starts after this response was handled, so the poll period is the request time plus
        // one second. A JSONException above exits before this point and no further poll is
        // scheduled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Besides an exception in setMonitor, this check is what ends the polling chain
                // once the activity is destroyed.
                if (isDestroyed())
                    return;
                new MonitorTask().execute();
            }
        }, 1000);

    }
    //calculate power and bill values
    public void CalculatePower(JSONObject parameters) throws JSONException {
        // Expects the parameters object; each calc method reads the output's consumption, load,
        // manual and schedule fields and writes one TextView.
        if(powerMode){
            System.out.println("AQUI");
            //get both sub-object
            JSONObject q1 = parameters.getJSONObject(Constants.Q1);
            JSONObject q2 = parameters.getJSONObject(Constants.Q2);
            //calculate and change text with the values
            calcBillP(q1, q2);
            calcLastBillP(q1, q2);
            calcConsumedPowerP(q1, q2);
            calcLastConsumedPowerP(q1, q2);
            calcManualPowerP(q1, q2);
            calcIntervalEstimationP(q1, q2);
            // restartDay is read from the parameters object, not from the per-output object.
            calcMonthlyFeeP(q1, q2, parameters.getString("restartDay"));
        }else{
            JSONObject q = parameters.getJSONObject(qSelected);
            //calculate and change text with the values
            calcBill(q);
            calcLastBill(q);
            calcConsumedPower(q);
            calcLastConsumedPower(q);
            calcManualPower(q);
            calcIntervalEstimation(q);
            calcMonthlyFee(q, parameters.getString("restartDay"));
        }
    }
    //calculate next bill P switch
    void calcMonthlyFeeP(JSONObject q1, JSONObject q2, String restartDay) throws JSONException {
        // Estimates the bill at the next restart day: consumption so far plus the daily scheduled
        // load (watts times scheduled minutes) for each remaining day, times 11 and divided by
        // 60000.
        TextView power_estimation = (TextView) findViewById(R.id.power_estimation);
        TextView current_bill = (TextView) findViewById(R.id.current_bill);
        //get current Date
        Calendar cal = Calendar.getInstance();

        double minutesOnQ1 = getAmountOfMinP(q1, "Q1");
        double consumed_P1 = Double.parseDouble(q1.getString("consumedPower1"));
        double power_val1 = Double.parseDouble(q1.getString("power1"));

        double minutesOnQ2 = getAmountOfMinP(q2, "Q2");
        double consumed_P2 = Double.parseDouble(q2.getString("consumedPower2"));
        double power_val2 = Double.parseDouble(q2.getString("power2"));

        // Disagreeing outputs are not skipped here; the mismatched quantity is set to 0 and an
        // estimate is still shown.
        if(consumed_P1 != consumed_P2)// consumed power on both switches should be the same(in theory)
            consumed_P1 = 0;
        //if one of the minutes on is different then set to 0
        if(minutesOnQ1 != minutesOnQ2)
            minutesOnQ1 = 0;
        //if one of the power val is different the set power=0
        if(power_val1 != power_val2)
            power_val1 = 0;

        //calculate power consumption
        double powerConsumption = power_val1 * minutesOnQ1;

        int day = cal.get(Calendar.DAY_OF_MONTH);//get current day of the month
        if(!restartDay.equals("")) {//if not empty string

            // Example: consumed 0, 60 W, 120 scheduled minutes a day and delta 23 give 60 * 120 *
            // 23 * 11 / 60000 = 30.36, shown as "30.36$".
            int restartDayD = Integer.parseInt(restartDay);//change String to int
            // delta counts the days left until the next restart day.
            int delta = 0;//find difference between days
            // Example in a 30-day month with restart day 3: on day 10, delta is 30 - (10 - 3) =
            // 23; on day 1, delta is 3 - 1 = 2; on day 3 itself delta is the full 30.
            if (day >= restartDayD) {//if Toady's date is after the restart day
                delta = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - (day - restartDayD);
            } else if (day < restartDayD) {//if today's date is before restart day
                //this way we know how many days from today until the restart day
                delta =  restartDayD - day;
            }
            //calculate power in Wh*11 for cents / 60000 for Wh to KWh / 100 (from cents to dollars)
            power_estimation.setText(String.format("%.2f", (consumed_P1 + (powerConsumption * delta)) * 11 / 60000) + "$");
        }
        else{
            //set day to not available
            power_estimation.setText("N/A");
        }
    }
    //calculating the Interval P switch
    void calcIntervalEstimationP(JSONObject q1, JSONObject q2) throws JSONException {
        // Projects a full month of the daily schedule: watts times daily scheduled minutes times
        // 11 times the days in the current month, divided by 60000. Example: 60 W, 120 minutes and
        // 31 days give 60 * 120 * 11 * 31 / 60000 = 40.92.
        TextView interval_estimation = (TextView) findViewById(R.id.interval_estimation);

        //q1 text
        double minutesOnQ1 = getAmountOfMinP(q1, "Q1");

        double minutesOnQ2 = getAmountOfMinP(q2, "Q2");

        double power_val1 = Double.parseDouble(q1.getString("power1"));

        double power_val2 = Double.parseDouble(q2.getString("power2"));

        if(minutesOnQ1 != minutesOnQ2)
            minutesOnQ1 = 0;

        if(power_val1 != power_val2)
            power_val1 = 0;

        //get current Date
        Calendar cal = Calendar.getInstance();
        double d = power_val1 * minutesOnQ1 * 11 * cal.getActualMaximum(Calendar.DAY_OF_MONTH) / 60000;//calculate estimation in cents / 60000 KWh / 100 (from cents to dollars)
        // A zero result, from no set program, zero load or a Q1/Q2 mismatch zeroed above, shows
        // "N/A".
        if (d == 0.0)
            interval_estimation.setText("N/A");//not available
        else //set N.E.
            interval_estimation.setText(String.format("%.2f", d) + "$");

    }
    //calculate next bill (N switch)
    void calcMonthlyFee(JSONObject q, String restartDay) throws JSONException {
        // Same estimate as calcMonthlyFeeP for one output, plus a label naming the month in which
        // the current billing period began.
        TextView power_estimation = (TextView) findViewById(R.id.power_estimation);
        TextView current_bill = (TextView) findViewById(R.id.current_bill);
        //q text
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, matching the index into DateFormatSymbols.getMonths().
        int month = cal.get(Calendar.MONTH);

        double minutesOn = getAmountOfMin(q);

        double consumed_P = Double.parseDouble(q.getString(consumedPowerSelected));

        double power_val = Double.parseDouble(q.getString(powerSelected));

        //calculate power consumption
        double powerConsumption = power_val * minutesOn;

        int day = cal.get(Calendar.DAY_OF_MONTH);
        if(!restartDay.equals("")) {

            int restartDayD = Integer.parseInt(restartDay);
            int delta = 0;
            String monthName;
            // On or after the restart day the period began this month; before it, the period began
            // last month.
            if (day >= restartDayD) {
                monthName = new DateFormatSymbols().getMonths()[month];

                delta = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - (day - restartDayD);
            } else if (day < restartDayD) {
                //this way we know how many days from today until the restart day
                int previousMonth = month - 1;
                // January (0) wraps to Calendar.DECEMBER (11) for the previous month's name.
                if (previousMonth < 0)
                    previousMonth = Calendar.DECEMBER;

                monthName = new DateFormatSymbols().getMonths()[previousMonth];
                delta =  restartDayD - day;
            }
            else {
                // Gives monthName a value on every path so it is definitely assigned before use.
                monthName = "";
            }
            //calculate power in Wh*11 for cents / 60000 for Wh to KWh / 100 (from cents to dollars)
            power_estimation.setText(String.format("%.2f", (consumed_P + powerConsumption * delta) * 11 / 60000) + "$");
            current_bill.setText("Current bill(" + monthName + "):");
        }
        else{
            power_estimation.setText("N/A");
        }
    }

    //calculating the Interval
    void calcIntervalEstimation(JSONObject q) throws JSONException {
        // One-output version of calcIntervalEstimationP, using the selected output's load and
        // schedule keys.
        TextView interval_estimation = (TextView) findViewById(R.id.interval_estimation);


        //q text
        double minutesOn = getAmountOfMin(q);

        double power_val = Double.parseDouble(q.getString(powerSelected));

        //get current Date
        Calendar cal = Calendar.getInstance();
        double d = power_val * minutesOn * 11 * cal.getActualMaximum(Calendar.DAY_OF_MONTH) / 60000;//calculate estimation in cents / 60000 KWh / 100 (from cents to dollars)
        if (d == 0.0)
            interval_estimation.setText("N/A");
        else
            interval_estimation.setText(String.format("%.2f", d) + "$");

    }
    //Get amount of minutes switch was on
    double getAmountOfMinP(JSONObject q, String Q) throws JSONException {

        // Sums the minutes the three daily programs keep the output on, reading the Q1 or Q2
        // arrays chosen by the Q argument. Each array needs at least three entries that parse as
        // integers, and a program with any -1 field adds 0.
        double dayOnMin = 0.0;
        JSONArray hourON = null;//each object in this array is the hour that the q_button was turned on
        JSONArray minON = null;//each object in this array is the minute that the q_button was turned on
        JSONArray hourOFF = null;//each object in this array is the hour that the q button was turned off
        JSONArray minOFF = null;//each object in this array is the minute that the q was turned off

        // Any other Q leaves the arrays null.
        if(Q.equals("Q1")) {
            hourON = q.getJSONArray("turnOnHourQ1");
            minON = q.getJSONArray("turnOnMinQ1");
            hourOFF = q.getJSONArray("turnOffHourQ1");
            minOFF = q.getJSONArray("turnOffMinQ1");
        }else if (Q.equals("Q2")){
            hourON = q.getJSONArray("turnOnHourQ2");
            minON = q.getJSONArray("turnOnMinQ2");
            hourOFF = q.getJSONArray("turnOffHourQ2");
            minOFF = q.getJSONArray("turnOffMinQ2");
        }

        //calculate minutes on
        for (int i = 0; i < 3; i++) {//get daily programs

            int hourOn = Integer.parseInt(hourON.getString(i));
            int minutesOn = Integer.parseInt(minON.getString(i));
            int hourOff = Integer.parseInt(hourOFF.getString(i));
            int minutesOff = Integer.parseInt(minOFF.getString(i));

            if(hourOn == -1 || minutesOn == -1 || hourOff == -1 || minutesOff == -1)//if the time is not set
                dayOnMin = dayOnMin + 0.0;//day no on

            else {
                // Same hour: a later on minute wraps around midnight, so on 10:30 and off 10:15
                // give 1440 - 15 = 1425; an earlier on minute gives the plain difference; equal
                // times give 0.
                if (hourOn == hourOff) {
                    if (minutesOn > minutesOff) {//means that it wraps past midnight, on for almost 24 hours
                        dayOnMin = dayOnMin + 1440 - (minutesOn - minutesOff);
                    } else if (minutesOn < minutesOff) {//means that  the hours are the same, so is on a small fraction of the day
                        dayOnMin = dayOnMin + minutesOff - minutesOn;
                    } else if (minutesOn == minutesOff) {//if the off and on is the same programmed, then the day is off
                        dayOnMin = dayOnMin + 0.0;
                    }

                } else if (hourOn > hourOff) {
                    // On hour after off hour wraps around midnight: 22:30 to 06:15 gives (24 - 16)
                    // * 60 + (15 - 30) = 465. Both minute branches use one formula, since the
                    // minute difference may be negative.
                    if (minutesOn > minutesOff) {//means that means is on for several hours + a fraction of an hours
                        dayOnMin = dayOnMin + (24 - (hourOn - hourOff)) * 60 + (minutesOff - minutesOn);
                    } else if (minutesOn < minutesOff) {
                        dayOnMin = dayOnMin + (24 - (hourOn - hourOff)) * 60 + (minutesOff - minutesOn);

                    } else if (minutesOn == minutesOff) {
                        dayOnMin = dayOnMin + (24 - (hourOn - hourOff)) * 60;
                    }
                } else if (hourOn < hourOff) {
                    // On hour before off hour: 08:45 to 10:15 gives (10 - 8) * 60 + (15 - 45) =
                    // 90.
                    if (minutesOn > minutesOff) {//means that means is on for several hours + a fraction of an hours
                        dayOnMin = dayOnMin + (hourOff - hourOn) * 60 + (minutesOff - minutesOn);
                    } else if (minutesOn < minutesOff) {
                        dayOnMin = dayOnMin + (hourOff - hourOn) * 60 + (minutesOff - minutesOn);

                    } else if (minutesOn == minutesOff) {
                        dayOnMin = dayOnMin + (hourOff - hourOn) * 60;
                    }
                }
            }

        }

        return dayOnMin;
    }
    //Get amount of minutes switch was on
    double getAmountOfMin(JSONObject q) throws JSONException {

        // Same calculation as getAmountOfMinP, with the array keys taken from the fields set in
        // getConfig, so it serves whichever output is selected.
        JSONArray hourON = q.getJSONArray(turnOnH);//each object in this array is the hour that the q_button was turned on
        JSONArray minON = q.getJSONArray(turnOnM);//each object in this array is the minute that the q_button was turned on
        JSONArray hourOFF = q.getJSONArray(turnOffH);//each object in this array is the hour that the q button was turned off
        JSONArray minOFF = q.getJSONArray(turnOffM);//each object in this array is the minute that the q was turned off


        //calculate minutes on
        double dayOnMin = 0.0;
        for (int i = 0; i < 3; i++) {//get daily programs

            int hourOn = Integer.parseInt(hourON.getString(i));
            int minutesOn = Integer.parseInt(minON.getString(i));
            int hourOff = Integer.parseInt(hourOFF.getString(i));
            int minutesOff = Integer.parseInt(minOFF.getString(i));

            // Same -1 rule and case split as getAmountOfMinP, with the same worked results.
            if(hourOn == -1 || minutesOn == -1 || hourOff == -1 || minutesOff == -1)
                dayOnMin = dayOnMin + 0.0;
            else {
                if (hourOn == hourOff) {
                    if (minutesOn > minutesOff) {//means that means a fraction of an hours + turned on for 23 hours
                        dayOnMin = dayOnMin + 1440 - (minutesOn - minutesOff);
                    } else if (minutesOn < minutesOff) {//means that  the hours are the same, so is on a small fraction of the day
                        dayOnMin = dayOnMin + minutesOff - minutesOn;
                    } else if (minutesOn == minutesOff) {
                        dayOnMin = dayOnMin + 0.0;
                    }

                } else if (hourOn > hourOff) {
                    if (minutesOn > minutesOff) {//means that means is on for serval hours + a frations of an hours
                        dayOnMin = dayOnMin + (24 - (hourOn - hourOff)) * 60 + (minutesOff - minutesOn);
                    } else if (minutesOn < minutesOff) {
                        dayOnMin = dayOnMin + (24 - (hourOn - hourOff)) * 60 + (minutesOff - minutesOn);

                    } else if (minutesOn == minutesOff) {
                        dayOnMin = dayOnMin + (24 - (hourOn - hourOff)) * 60;
                    }
                } else if (hourOn < hourOff) {
                    if (minutesOn > minutesOff) {//means that means a fraction of an hours + turned on for several hours
                        dayOnMin = dayOnMin + (hourOff - hourOn) * 60 + (minutesOff - minutesOn);
                    } else if (minutesOn < minutesOff) {
                        dayOnMin = dayOnMin + (hourOff - hourOn) * 60 + (minutesOff - minutesOn);

                    } else if (minutesOn == minutesOff) {
                        dayOnMin = dayOnMin + (hourOff - hourOn) * 60;
                    }
                }
            }

        }

        return dayOnMin;
    }

    //manual estimation P switch
    void calcManualPowerP(JSONObject q1, JSONObject q2) throws JSONException {

        // Shows the cost of one manual-on run only when both outputs report the same minutes and
        // load; otherwise the text stays as it was. Example: 60 W for 30 minutes gives 60 * 30 *
        // 11 / 60000 = 0.33.
        String minutes_on1 = q1.getString("manualOn1");
        String minutes_on2 = q2.getString("manualOn2");

        String power1 = q1.getString("power1");
        String power2 = q2.getString("power2");

        TextView manual_estimation = (TextView) findViewById(R.id.manual_estimation);
        if (minutes_on1.equals(minutes_on2) && power1.equals(power2)) {
            double d = Double.parseDouble(power1) * Double.parseDouble(minutes_on1) * 11 / 60000;//calculate estimation in cents / 60000 KWh / 100 (from cents to dollars)
            if (d == 0.0) {
                manual_estimation.setText("N/A");
            } else
                manual_estimation.setText(String.format("%.2f", d) + "$");
        }
    }
    //manual estimation N switch
    void calcManualPower(JSONObject q) throws JSONException {

        // One-output version; a zero result from zero minutes or zero load shows "N/A".
        String minutes_on = q.getString(manualOn);

        String power = q.getString(powerSelected);

        TextView manual_estimation = (TextView) findViewById(R.id.manual_estimation);
        double d = Double.parseDouble(power) * Double.parseDouble(minutes_on) * 11 / 60000;//calculate estimation in cents / 60000 KWh / 100 (from cents to dollars)
        if (d == 0.0) {
            manual_estimation.setText("N/A");
        } else
            manual_estimation.setText(String.format("%.2f", d) + "$");

    }
    //consumed Power
    void calcConsumedPowerP(JSONObject q1, JSONObject q2) throws JSONException {

        // The consumedPower value is divided by 60000 and shown with three decimals as KWH, so
        // 120000 displays "2.000KWH"; it is updated only when both outputs report the same string.
        TextView consumed_this_month = (TextView) findViewById(R.id.consumed_this_month);
        String c1 = q1.getString("consumedPower1");
        String c2 = q2.getString("consumedPower2");
        if(c1.equals(c2))
            consumed_this_month.setText(String.format("%.3f", Double.parseDouble(c1) / 60000) + "KWH");
    }
    //consumed Power
    void calcConsumedPower(JSONObject q) throws JSONException {

        // One-output version, reading the consumption key chosen in getConfig.
        TextView consumed_this_month = (TextView) findViewById(R.id.consumed_this_month);
        consumed_this_month.setText(String.format("%.3f", Double.parseDouble(q.getString(consumedPowerSelected))/60000) + "KWH");

    }
    //consumed Power
    void calcLastConsumedPowerP(JSONObject q1, JSONObject q2) throws JSONException {

        // Same conversion for the consume fields, shown as last month's figure.
        TextView consumed_last_month = (TextView) findViewById(R.id.consumed_last_month);
        String c1 = q1.getString("consume1");
        String c2 = q2.getString("consume2");
        if(c1.equals(c2))
            consumed_last_month.setText(String.format("%.3f", Double.parseDouble(c1)/60000) + "KWH");
    }
    //consumed Power
    void calcLastConsumedPower(JSONObject q) throws JSONException {

        // One-output version of the last-month figure.
        TextView consumed_last_month = (TextView) findViewById(R.id.consumed_last_month);
        consumed_last_month.setText(String.format("%.3f", Double.parseDouble(q.getString(consumedSelected))/60000) + "KWH");
    }
    //Bill estimation P switch
    void calcBillP(JSONObject q1, JSONObject q2) throws JSONException {
        // Multiplies current consumption by 11 and divides by 60000, with two decimals: 120000
        // gives "22.00$". Skipped when the outputs disagree.
        String c1 = q1.getString("consumedPower1");
        String c2 = q2.getString("consumedPower2");
        TextView bill_at_moment = (TextView) findViewById(R.id.bill_at_moment);
        if(c1.equals(c2))
            bill_at_moment.setText(String.format("%.2f", (Double.parseDouble(c1) * 11) / 60000) + "$");
    }
    //Bill estimation
    void calcBill(JSONObject q) throws JSONException {

        //bill at moment
        TextView bill_at_moment = (TextView) findViewById(R.id.bill_at_moment);
        bill_at_moment.setText(String.format("%.2f", (Double.parseDouble(q.getString(consumedPowerSelected)) * 11) / 60000)+ "$");
    }
    //Bill estimation P switch
    void calcLastBillP(JSONObject q1, JSONObject q2) throws JSONException {
        // Same bill formula applied to the consume fields for last month.
        String c1 = q1.getString("consume1");
        String c2 = q2.getString("consume2");
        TextView bill_last_month = (TextView) findViewById(R.id.bill_last_month);
        if(c1.equals(c2))
            bill_last_month.setText(String.format("%.2f", (Double.parseDouble(c1)*11)/60000) + "$");
    }
    //Bill estimation
    void calcLastBill(JSONObject q) throws JSONException {
        TextView bill_last_month = (TextView) findViewById(R.id.bill_last_month);
        bill_last_month.setText(String.format("%.2f", (Double.parseDouble(q.getString(consumedSelected)) * 11) / 60000)+ "$");
    }
    //set up scheduals
    public void QSchedule(JSONObject q) throws JSONException {

        JSONArray hourON = q.getJSONArray(turnOnH);//each object in this array is the hour that the q_button was turned on
        JSONArray minON = q.getJSONArray(turnOnM);//each object in this array is the minute that the q_button was turned on
        JSONArray hourOFF = q.getJSONArray(turnOffH);//each object in this array is the hour that the q button was turned off
        JSONArray minOFF = q.getJSONArray(turnOffM);//each object in this array is the minute that the q was turned off

        // The three program buttons map to array indexes 0, 1 and 2 in order.
        setScheduleButtons(R.id.auto_q1, R.id.auto_q2, R.id.auto_q3, hourON, minON, hourOFF, minOFF);
    }
    public void QScheduleP(JSONObject q1, JSONObject q2) throws JSONException {

        JSONArray hourON1 = q1.getJSONArray(Constants.turnOnHourQ1);//each object in this array is the hour that the q_button was turned on
        JSONArray minON1 = q1.getJSONArray(Constants.turnOnMinQ1);//each object in this array is the minute that the q_button was turned on
        JSONArray hourOFF1 = q1.getJSONArray(Constants.turnOffHourQ1);//each object in this array is the hour that the q button was turned off
        JSONArray minOFF1 = q1.getJSONArray(Constants.turnOffMinQ1);//each object in this array is the minute that the q was turned off

        JSONArray hourON2 = q2.getJSONArray(Constants.turnOnHourQ2);//each object in this array is the hour that the q_button was turned on
        JSONArray minON2 = q2.getJSONArray(Constants.turnOnMinQ2);//each object in this array is the minute that the q_button was turned on
        JSONArray hourOFF2 = q2.getJSONArray(Constants.turnOffHourQ2);//each object in this array is the hour that the q button was turned off
        JSONArray minOFF2 = q2.getJSONArray(Constants.turnOffMinQ2);//each object in this array is the minute that the q was turned off

        // Power mode passes both outputs' arrays so a program is shown only where Q1 and Q2 agree.
        setScheduleButtonsP(R.id.auto_q1, R.id.auto_q2, R.id.auto_q3, hourON1, minON1, hourOFF1, minOFF1, hourON2,
                minON2, hourOFF2, minOFF2);

    }
    //auto change button
    public void QAuto(JSONObject q) throws JSONException {

        // Picks the on/off string for the selected output; getAutoBoolean later reads the state
        // back by comparing against these same resources. An unrecognised autoQSelected leaves the
        // text as it was, and a missing or non-boolean flag throws.
        Button auto_q = (Button) findViewById(R.id.auto_q);
        if (autoQSelected.equals(Constants.autoQ1)) {
            if (q.getBoolean(autoQSelected)) {
                auto_q.setText(R.string.auto_Q1_on);
            }
            else if(!q.getBoolean(autoQSelected)) {
                auto_q.setText(R.string.auto_Q1_off);
            }
        } else if (autoQSelected.equals(Constants.autoQ2) ) {
            if (q.getBoolean(autoQSelected))
                auto_q.setText(R.string.auto_Q2_on);
            else if(!q.getBoolean(autoQSelected))
                auto_q.setText(R.string.auto_Q2_off);
        } else if (autoQSelected.equals(Constants.autoQ3) ) {
            if (q.getBoolean(autoQSelected))
                auto_q.setText(R.string.auto_Q3_on);
            else if(!q.getBoolean(autoQSelected))
                auto_q.setText(R.string.auto_Q3_off);
        }

    }
    //auto change button
    public void QAutoP(JSONObject q1, JSONObject q2) throws JSONException {

        Button auto_q = (Button) findViewById(R.id.auto_q);
        // Uses the shared power-mode strings, and only when both auto flags agree; mixed flags
        // leave the text unchanged.
        if (q1.getBoolean(Constants.autoQ1) && q2.getBoolean(Constants.autoQ2)) {
            auto_q.setText(R.string.auto_Q_on);
        }
        else if(!q1.getBoolean(Constants.autoQ1) && !q2.getBoolean(Constants.autoQ2)) {
            auto_q.setText(R.string.auto_Q_off);
        }
    }
    //change main button color
    public void QStatus(JSONObject q) throws JSONException {
        // qBool follows the reported state so that the next tap on the button toggles from what
        // the device reports.
        Button q_button = (Button) findViewById(R.id.output_q);
        if (q.getBoolean(qStatus)) {//if Q state is true
            q_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_on));
            qBool = true;
        }
        else if(!q.getBoolean(qStatus)){
            q_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_off));
            qBool = false;
        }
    }
    //change main button color
    public void QStatusP(JSONObject q1, JSONObject q2) throws JSONException {

        Button q_button = (Button) findViewById(R.id.output_q);
        // Shows on only when both outputs are on; any other combination shows off and sets qBool
        // to false.
        if (q1.getBoolean(Constants.Q1Status) && q2.getBoolean(Constants.Q2Status)) {//if Q state is true
            q_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_on));
            qBool = true;
        } else {
            q_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_off));
            qBool = false;
        }
    }
    //set manual on button text
    public void setManualOn(JSONObject q) throws JSONException {
        // Shows the raw minute count stored under the selected output's manual-on key.
        Button manual_on = (Button) findViewById(R.id.manual_on);
        manual_on.setText(q.getString(manualOn));
    }
    //set manual on button text
    public void setManualOnP(JSONObject q1, JSONObject q2) throws JSONException {
        // When both outputs agree the value is read from q2 under the manualOn key set in
        // getConfig; disagreement shows "0".
        Button manual_on = (Button) findViewById(R.id.manual_on);
        if(q1.getString("manualOn1").equals(q2.getString("manualOn2")))//(Check if both Qs have same state)
            manual_on.setText(q2.getString(manualOn));
        else
            manual_on.setText("0");
    }
    //join time into one string
    public String buttonString(String hour_ON, String min_ON, String hour_OFF, String min_OFF) {
        // Produces "H:M - H:M", the form getHour and getMin split apart again; numbers are joined
        // as received, without zero padding.
        return (hour_ON + ":" + min_ON + " - " + hour_OFF + ":" + min_OFF);
    }
    /*
    Change device status and send HTTP post
     */
    public void qStatusFunction(View view) throws JSONException {

        // Flips the displayed state first, because readDesiredWidget and readQStatus both take it
        // from qBool. Example: with qBool true the button switches to bulb_off and the request
        // sends false.
        Button button = (Button) findViewById(R.id.output_q);

        if (qBool) {
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_off));
            qBool = false;
        } else if (!qBool) {
            button.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulb_on));
            qBool = true;
        }

        // Outside the try, so a JSONException from it propagates to the caller instead of being
        // printed.
        readDesiredWidget();
        try {
            new HTTPPostTask(readQStatus(qBool)).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //number picker
    public void manualFun(View view) {
        // Opens the manual-on minutes dialog for the clicked button.
        numberPickerAlertBox(view.getId());
    }
    //change button text
    public void autoQFunction(View view) throws JSONException {

        // Toggles the auto button text between the selected output's on and off strings; the text
        // itself is the state, since readDesiredWidget and readAutoQ get it back through
        // getAutoBoolean. Text matching neither string is left alone and then reads as false.
        Button auto_q = (Button) findViewById(R.id.auto_q);
        String auto_q_string = auto_q.getText().toString();

        if (autoQSelected.equals(Constants.autoQ1)) {
            if (auto_q_string.equals(getString(R.string.auto_Q1_on))) {
                auto_q.setText(getString(R.string.auto_Q1_off));
            } else if (auto_q_string.equals(getString(R.string.auto_Q1_off))) {
                auto_q.setText(getString(R.string.auto_Q1_on));
            }
        } else if (autoQSelected.equals(Constants.autoQ2)) {
            // In power mode the button shows the shared strings set by QAutoP, so those are the
            // ones toggled.
            if(powerMode){
                if (auto_q_string.equals(getString(R.string.auto_Q_on))) {
                    auto_q.setText(getString(R.string.auto_Q_off));
                } else if (auto_q_string.equals(getString(R.string.auto_Q_off))) {
                    auto_q.setText(getString(R.string.auto_Q_on));
                }
            }else{
                if (auto_q_string.equals(getString(R.string.auto_Q2_on))) {
                    auto_q.setText(getString(R.string.auto_Q2_off));
                } else if (auto_q_string.equals(getString(R.string.auto_Q2_off))) {
                    auto_q.setText(getString(R.string.auto_Q2_on));
                }
            }
        } else if (autoQSelected.equals(Constants.autoQ3)) {
            if (auto_q_string.equals(getString(R.string.auto_Q3_on))) {
                auto_q.setText(getString(R.string.auto_Q3_off));
            } else if (auto_q_string.equals(getString(R.string.auto_Q3_off))) {
                auto_q.setText(getString(R.string.auto_Q3_on));
            }
        }

        // Snapshots the widgets after the toggle, then posts only the auto flag or flags built by
        // readAutoQ.
        readDesiredWidget();
        try {
            new HTTPPostTask(readAutoQ()).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //time picker function
    public void timePicker(View view) {

        // Chains two time dialogs: this one takes the on time, then turnOffTimePicker takes the
        // off time and writes both to the clicked program button. Both open at the current time in
        // 24-hour mode.
        final int buttonId = view.getId();

        // Process to get Current Time
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {

                        // Joined without zero padding: 7:05 becomes "7:5", which getMin still
                        // parses back to "5".
                        String dayTime_ON = hourOfDay + ":" + minute;

                        // Nothing is stored or sent if the second dialog is dismissed without a
                        // time.
                        turnOffTimePicker(dayTime_ON, buttonId);


                    }
                }, mHour, mMinute, true);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();

    }
    //time picker function
    public void turnOffTimePicker(final String turnOn, int buttonId) {

        // Final so the listener below can write the combined text into the clicked button.
        final Button button = (Button) findViewById(buttonId);
        // Process to get Current Time
        final Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {

                        String dayTime_OFF = hourOfDay + ":" + minute;
                        // Yields text such as "7:5 - 22:30", the form buttonString produces,
                        // before the widgets are read.
                        button.setText(turnOn + " - " + dayTime_OFF);
                        try {
                            readDesiredWidget();
                            // Posts the arrays of all three program buttons, not only the edited
                            // one.
                            new HTTPPostTask(readQTimes()).execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, mHour, mMinute, true);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();

    }
    //clean schedule
    public void cleanSchedule(View view) throws JSONException {
        // Blanks all three program buttons, then snapshots the widgets and posts the schedule read
        // back from them.
        Button b1 = (Button) findViewById(R.id.auto_q1);
        Button b2 = (Button) findViewById(R.id.auto_q2);
        Button b3 = (Button) findViewById(R.id.auto_q3);

        b1.setText(Constants.EMPTY);
        b2.setText(Constants.EMPTY);
        b3.setText(Constants.EMPTY);

        readDesiredWidget();
        new HTTPPostTask(readQTimes()).execute();

    }
    //display schedule
    public void setScheduleButtonsP(int id_q1, int id_q2, int id_q3, JSONArray hourON1, JSONArray minON1,
                                    JSONArray hourOFF1, JSONArray minOFF1, JSONArray hourON2, JSONArray minON2,
                                    JSONArray hourOFF2, JSONArray minOFF2) throws JSONException {
        // A program is shown only when all eight values are set and the two outputs' strings
        // match; otherwise that button keeps whatever text it had.
        Button b_q1 = (Button) findViewById(id_q1);
        Button b_q2 = (Button) findViewById(id_q2);
        Button b_q3 = (Button) findViewById(id_q3);
        //Display times in the days layout
        for (int i = 0; i < 3; i++) {//get daily programs

            int h_on1 = Integer.parseInt(hourON1.getString(i));
            int min_on1 = Integer.parseInt(minON1.getString(i));
            int h_off1 = Integer.parseInt(hourOFF1.getString(i));
            int min_off1 = Integer.parseInt(minOFF1.getString(i));

            int h_on2 = Integer.parseInt(hourON2.getString(i));
            int min_on2 = Integer.parseInt(minON2.getString(i));
            int h_off2 = Integer.parseInt(hourOFF2.getString(i));
            int min_off2 = Integer.parseInt(minOFF2.getString(i));

            if(h_on1 == -1 || min_on1 == -1 || h_off1 == -1 || min_off1 == -1 ||
                    h_on2 == -1 || min_on2 == -1 || h_off2 == -1 || min_off2 == -1)//if the time is not set
                continue;
            else {
                // Index 0, 1 and 2 go to the first, second and third program buttons.
                if(i == 0) {

                    if (hourON1.getString(i).equals(hourON2.getString(i))
                            && minON1.getString(i).equals(minON2.getString(i))
                            && hourOFF1.getString(i).equals(hourOFF2.getString(i))
                            && minOFF1.getString(i).equals(minOFF2.getString(i)))
                        b_q1.setText(buttonString(hourON1.getString(i), minON1.getString(i), hourOFF1.getString(i), minOFF1.getString(i)));
                }else if(i == 1) {

                    if(hourON1.getString(i).equals(hourON2.getString(i))
                            && minON1.getString(i).equals(minON2.getString(i))
                            && hourOFF1.getString(i).equals(hourOFF2.getString(i))
                            && minOFF1.getString(i).equals(minOFF2.getString(i)))
                        b_q2.setText(buttonString(hourON1.getString(i), minON1.getString(i), hourOFF1.getString(i), minOFF1.getString(i)));

                }else if(i == 2) {

                    if (hourON1.getString(i).equals(hourON2.getString(i))
                            && minON1.getString(i).equals(minON2.getString(i))
                            && hourOFF1.getString(i).equals(hourOFF2.getString(i))
                            && minOFF1.getString(i).equals(minOFF2.getString(i)))
                        b_q3.setText(buttonString(hourON1.getString(i), minON1.getString(i), hourOFF1.getString(i), minOFF1.getString(i)));
                }
            }

        }
    }
    //display schedule
    public void setScheduleButtons(int id_q1, int id_q2, int id_q3, JSONArray hourON, JSONArray minON,
                                   JSONArray hourOFF, JSONArray minOFF) throws JSONException {
        // Single-output version: each set program replaces its button's text, and a program with
        // any -1 field leaves its button untouched.
        Button b_q1 = (Button) findViewById(id_q1);
        Button b_q2 = (Button) findViewById(id_q2);
        Button b_q3 = (Button) findViewById(id_q3);
        //Display times in the days layout
        for (int i = 0; i < 3; i++) {//get daily programs

            int h_on1 = Integer.parseInt(hourON.getString(i));
            int min_on1 = Integer.parseInt(minON.getString(i));
            int h_off1 = Integer.parseInt(hourOFF.getString(i));
            int min_off1 = Integer.parseInt(minOFF.getString(i));

            if(h_on1 == -1 || min_on1 == -1 || h_off1 == -1 || min_off1 == -1)//if the time is not set
                continue;
            else {
                if(i == 0)
                    b_q1.setText(buttonString(hourON.getString(i), minON.getString(i), hourOFF.getString(i), minOFF.getString(i)));
                else if(i == 1)
                    b_q2.setText(buttonString(hourON.getString(i), minON.getString(i), hourOFF.getString(i), minOFF.getString(i)));
                else if(i == 2)
                    b_q3.setText(buttonString(hourON.getString(i), minON.getString(i), hourOFF.getString(i), minOFF.getString(i)));
            }

        }
    }
    //get Q JSON schedule
    public JSONObject readQTimes() throws JSONException {

        // Rebuilds all three programs from the button texts through getHour and getMin, slot 0
        // from the first button; readDesiredWidget builds identical arrays, which keeps the posted
        // schedule and the desired state in step. In power mode the same four array objects go
        // into both Q1 and Q2, so both outputs receive one schedule.
        if(powerMode) {
            JSONObject master = new JSONObject();
            JSONObject parameters = new JSONObject();
            JSONObject q1 = new JSONObject();
            JSONObject q2 = new JSONObject();

            JSONArray turnOnHour = new JSONArray();
            JSONArray turnOnMin = new JSONArray();
            JSONArray turnOffHour = new JSONArray();
            JSONArray turnOffMin = new JSONArray();
            //----------------------------------------
            turnOnHour.put(getHour(R.id.auto_q1, 1));
            turnOnHour.put(getHour(R.id.auto_q2, 1));
            turnOnHour.put(getHour(R.id.auto_q3, 1));

            turnOnMin.put(getMin(R.id.auto_q1, 1));
            turnOnMin.put(getMin(R.id.auto_q2, 1));
            turnOnMin.put(getMin(R.id.auto_q3, 1));

            turnOffHour.put(getHour(R.id.auto_q1, 2));
            turnOffHour.put(getHour(R.id.auto_q2, 2));
            turnOffHour.put(getHour(R.id.auto_q3, 2));

            turnOffMin.put(getMin(R.id.auto_q1, 2));
            turnOffMin.put(getMin(R.id.auto_q2, 2));
            turnOffMin.put(getMin(R.id.auto_q3, 2));
            //--------------------------------------
            q1.put(Constants.turnOnHourQ1, turnOnHour);
            q1.put(Constants.turnOnMinQ1, turnOnMin);
            q1.put(Constants.turnOffHourQ1, turnOffHour);
            q1.put(Constants.turnOffMinQ1, turnOffMin);

            q2.put(Constants.turnOnHourQ2, turnOnHour);
            q2.put(Constants.turnOnMinQ2, turnOnMin);
            q2.put(Constants.turnOffHourQ2, turnOffHour);
            q2.put(Constants.turnOffMinQ2, turnOffMin);

            parameters.put(Constants.Q1, q1);
            parameters.put(Constants.Q2, q2);

            master.put("parameters", parameters);

            return master;
        }
        else {
            JSONObject master = new JSONObject();
            JSONObject parameters = new JSONObject();
            JSONObject q = new JSONObject();

            JSONArray turnOnHour = new JSONArray();
            JSONArray turnOnMin = new JSONArray();
            JSONArray turnOffHour = new JSONArray();
            JSONArray turnOffMin = new JSONArray();
            //----------------------------------------
            turnOnHour.put(getHour(R.id.auto_q1, 1));
            turnOnHour.put(getHour(R.id.auto_q2, 1));
            turnOnHour.put(getHour(R.id.auto_q3, 1));

            turnOnMin.put(getMin(R.id.auto_q1, 1));
            turnOnMin.put(getMin(R.id.auto_q2, 1));
            turnOnMin.put(getMin(R.id.auto_q3, 1));

            turnOffHour.put(getHour(R.id.auto_q1, 2));
            turnOffHour.put(getHour(R.id.auto_q2, 2));
            turnOffHour.put(getHour(R.id.auto_q3, 2));

            turnOffMin.put(getMin(R.id.auto_q1, 2));
            turnOffMin.put(getMin(R.id.auto_q2, 2));
            turnOffMin.put(getMin(R.id.auto_q3, 2));
            //--------------------------------------
            q.put(turnOnH, turnOnHour);
            q.put(turnOnM, turnOnMin);
            q.put(turnOffH, turnOffHour);
            q.put(turnOffM, turnOffMin);

            parameters.put(qSelected, q);

            master.put("parameters", parameters);

            return master;
        }
    }
    //get hour from button text to json format
    public String getHour(int button, int input){
        // Parses "H:M - H:M" button text: input 1 gives the on hour, input 2 the off hour, and an
        // empty text or any other input gives "-1". Example "7:5 - 22:30": splitting on "-" gives
        // "7:5 " and " 22:30", so input 1 yields "7" and input 2 yields "22".
        final Button q_1 = (Button) findViewById(button);
        String q_string = q_1.getText().toString();
        if (q_string.equals(""))
            return "-1";
        String[] s = q_string.split("-");

        if(input == 1){
            s = s[0].split(":");
            return s[0];
        }else if(input == 2){
            s = s[1].split(":");
            // substring(1) drops the space that follows the dash.
            return s[0].substring(1,s[0].length());
        }
        return "-1";
    }
    //get min from button text to json format
    public String getMin(int button, int input){
        // Example "7:5 - 22:30": input 1 takes "5 " after the first colon and drops its trailing
        // space, giving "5"; input 2 gives "30"; empty text or any other input gives "-1".
        final Button q_1 = (Button) findViewById(button);
        String q_string = q_1.getText().toString();
        if (q_string.equals(""))
            return "-1";
        String[] s = q_string.split("-");

        if(input == 1){
            s = s[0].split(":");
            // Dropping the last character removes the space before the dash.
            return s[1].substring(0,s[1].length()-1);
        }else if(input == 2){
            s = s[1].split(":");
            return s[1];
        }
        return "-1";
    }
    //get auto schedule button text
    public JSONObject readAutoQ() throws JSONException {

        // Sends only the auto flag: under both outputs in power mode, otherwise q1 is reused as
        // the single object under qSelected with the selected output's key.
        JSONObject master = new JSONObject();
        JSONObject parameters = new JSONObject();
        JSONObject q1 = new JSONObject();
        JSONObject q2 = new JSONObject();

        if(powerMode) {
            q1.put(Constants.autoQ1, getAutoBoolean());
            q2.put(Constants.autoQ2, getAutoBoolean());

            parameters.put(Constants.Q1, q1);
            parameters.put(Constants.Q2, q2);
        }else {
            q1.put(autoQSelected, getAutoBoolean());
            parameters.put(qSelected, q1);
        }

        master.put("parameters", parameters);

        return master;
    }
    //get auto schedule button text
    public boolean getAutoBoolean(){
        // Reads the auto state back from the button text by comparing it with the string
        // resources; text matching none of the expected strings, or an unknown autoQSelected,
        // returns false.
        Button auto_q = (Button) findViewById(R.id.auto_q);
        String auto_q_string = auto_q.getText().toString();

        if(autoQSelected.equals(Constants.autoQ1)) {
            if (auto_q_string.equals(getString(R.string.auto_Q1_on)))
                return true;
            else if (auto_q_string.equals(getString(R.string.auto_Q1_off)))
                return false;
        }
        else if(autoQSelected .equals(Constants.autoQ2)) {

            if(powerMode){
                if(auto_q_string.equals(getString(R.string.auto_Q_on)))
                    return true;

                else if(auto_q_string.equals(getString(R.string.auto_Q_off)))
                    return false;


            }else{
                if(auto_q_string.equals(getString(R.string.auto_Q2_on)))
                    return true;

                else if(auto_q_string.equals(getString(R.string.auto_Q2_off)))
                    return false;

            }
        }else if(autoQSelected .equals(Constants.autoQ3)) {
            if(auto_q_string.equals(getString(R.string.auto_Q3_on)))
                return true;

            else if(auto_q_string.equals(getString(R.string.auto_Q3_off)))
                return false;

        }
        return false;
    }
    //get status of switch in json format
    public JSONObject readQStatus(boolean state) throws JSONException {

        // Same shape as the other builders: both status keys in power mode, otherwise only the
        // selected output's status key; the value is a JSON boolean.
        if(powerMode){
            JSONObject master = new JSONObject();
            JSONObject parameters = new JSONObject();
            JSONObject q1 = new JSONObject();
            JSONObject q2 = new JSONObject();

            q1.put(Constants.Q1Status, state);
            parameters.put(Constants.Q1, q1);
            q2.put(Constants.Q2Status, state);
            parameters.put(Constants.Q2, q2);

            master.put("parameters", parameters);

            return master;
        }else {
            JSONObject master = new JSONObject();
            JSONObject parameters = new JSONObject();
            JSONObject q = new JSONObject();

            q.put(qStatus, state);
            parameters.put(qSelected, q);

            master.put("parameters", parameters);

            return master;
        }
    }
    //AsyncTask To Post Desired Stuff to the server
    public class HTTPPostTask extends AsyncTask<Void, Void, Void> {

        /**
         * Partial request body built by one of the read or get methods; it is posted as is and,
         * for a day change, also compared by checkDay.
         */
        public JSONObject parameters = null;
        /**
         * Copied from UUID at construction and used for the POST URL.
         */
        public String uuid = null;
        /**
         * Last monitor body read; it keeps its previous value when a poll is not HTTP 200,
         * starting as an empty object.
         */
        String json = "{}";
        JSONObject jsonDevices = null;
        /**
         * compareJson stays true until the device reports the desired state; sent is true only
         * when the POST returned HTTP 200, and the confirmation loop runs only then.
         */
        boolean compareJson = true, sent = false;
        private ProgressDialog dialog;

        //Instantiates a new AsyncTask with the passed parameters, gets the uuid of the device from the globals.
        public HTTPPostTask(JSONObject parameters) {//constructor
            // The UUID field is read at this moment, and the dialog is created with the activity
            // as context.
            uuid = UUID;
            System.out.println(UUID);
            this.parameters = parameters;//get parameters
            dialog = new ProgressDialog(QActivity.this);
        }

        //flag for when user change day of month
        private boolean checkDay(JSONObject desired, JSONObject actual) throws JSONException {
            // Returns true, meaning keep waiting, while the reported restartDay differs from the
            // posted one; if either object lacks parameters.restartDay the JSONException is
            // printed in the loop and the next poll tries again.
            String desiredString = desired.getJSONObject("parameters").getString("restartDay");
            String actualString = actual.getJSONObject("parameters").getString("restartDay");
            if(!desiredString.equals(actualString)) {
                return true;
            }

            return false;
        }
        //check power consumption device state
        private boolean checkDeviceState(JSONObject desired, JSONObject actual) throws JSONException {

            // Returns false, meaning done, only when the reported settings equal desiredJson. A
            // response whose text is 4 characters or shorter, such as the initial "{}", always
            // counts as not yet matched.
            if(actual.toString().length() > 4){
                if(powerMode) {
                    JSONObject monitor = actual.getJSONObject("parameters");

                    JSONObject q1 = monitor.getJSONObject(Constants.Q1);
                    JSONObject q2 = monitor.getJSONObject(Constants.Q2);

                    // Removes the state, interval, manual flag and consumption fields, which
                    // readDesiredWidget never fills, so the remaining keys can match desiredJson.
                    q1.remove("Q1state");
                    q1.remove("Q1interval");
                    q1.remove("manualFlag1");
                    q1.remove("consumedPower1");
                    q1.remove("consume1");

                    q2.remove("Q2state");
                    q2.remove("Q2interval");
                    q2.remove("manualFlag2");
                    q2.remove("consumedPower2");
                    q2.remove("consume2");

                    JSONObject currentMonitor = new JSONObject();
                    currentMonitor.put(Constants.Q1, q1);
                    currentMonitor.put(Constants.Q2, q2);

                    System.out.println(desired.toString() );
                    System.out.println(currentMonitor.toString());
                    // The match is textual: the two toString outputs must be identical, so the key
                    // set, value types (a string "60" differs from a number 60) and key order in
                    // the output all matter.
                    if(desired.toString().equals(currentMonitor.toString())){
                        return false;
                    }
                }else {

                    JSONObject monitor = actual.getJSONObject("parameters");

                    // In the single-output form desiredJson holds the selected output's keys
                    // directly, so it is compared with that output's sub-object rather than with
                    // the parameters object.
                    JSONObject q = monitor.getJSONObject(qSelected);

                    if(qSelected.equals(Constants.Q1)) {

                        q.remove("Q1state");
                        q.remove("Q1interval");
                        q.remove("manualFlag1");
                        q.remove("consumedPower1");
                        q.remove("consume1");

                    }else if(qSelected.equals(Constants.Q2)) {

                        q.remove("Q2state");
                        q.remove("Q2interval");
                        q.remove("manualFlag2");
                        q.remove("consumedPower2");
                        q.remove("consume2");
                    }else if(qSelected.equals(Constants.Q3)){
                        q.remove("Q3state");
                        q.remove("Q3interval");
                        q.remove("manualFlag3");
                        q.remove("consumedPower3");
                        q.remove("consume3");
                    }

                    System.out.println(desired.toString() );
                    System.out.println(q.toString());
                    if(desired.toString().equals(q.toString())){
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the screen stays blocked for the POST and the whole confirmation
            // wait.
            dialog.setMessage("Sending.....");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override//post data to the server
        protected Void doInBackground(Void... params) {

            //Make a base url string for the urls to be appended to
            final String baseURL = "http://device-api.example/api/devices/";

            try {

                // Writes the partial body to the action endpoint; the response code decides
                // whether the loop below runs.
                URL url = new URL(baseURL + uuid + "/action");//construct URL
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();//open connection
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.connect();

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(parameters.toString());
                System.out.println( connection.getResponseCode());
                System.out.println(parameters.toString());
                // Only HTTP 200 enables the confirmation loop; an IOException anywhere in this
                // block is swallowed and leaves sent false, so onPostExecute reports NO_ANSWER.
                sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                wr.flush();
                wr.close();
                connection.disconnect();


            }
            catch (IOException e) {
            }
            //end first try
            /*
            begin loop to get current device state until it is equal to desired state,
            if the server took the change, and give up when the wait ends
             */
            long end = System.currentTimeMillis() + Constants.ANSWER_WAIT_MS;
            // Polls about every 500 ms until the state matches or ANSWER_WAIT_MS has passed; the
            // time is checked only between polls, so a slow request can run past the limit.
            while (sent && compareJson && System.currentTimeMillis() < end) {

                try {
                    //delay the loop to about every 0.5 seconds
                    Thread.sleep(500);

                    // Reads the monitor endpoint as the other tasks do; on a non-200 reply json
                    // keeps its previous text and is compared again.
                    URL url = new URL(baseURL + UUID + "/monitor");//construct URL
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();//open connection
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Accept", "application/json");//conection property


                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {//read the answer, keeping the last line
                        BufferedReader reader;
                        reader = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                        String line;
                        while ((line = reader.readLine()) != null)
                            json = line;
                    }

                    connection.disconnect();

                    jsonDevices = new JSONObject(json);
                    // A pending day change compares only restartDay against the posted body and
                    // clears dayFlag on success; every other write compares the full widget
                    // snapshot.
                    if(dayFlag) {

                        compareJson = checkDay(parameters, jsonDevices);

                        if(!compareJson)
                            dayFlag = false;
                    }else {
                        // desiredJson is the activity's snapshot taken by readDesiredWidget just
                        // before this task was created.
                        compareJson = checkDeviceState(desiredJson, jsonDevices);
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //when the compareJson function returns false, it means that current state = desired state

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {//end of dialog
            super.onPostExecute(aVoid);

            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // compareJson still true means the POST failed or the device did not reach the desired
            // state in time; dayFlag is reset so the next task compares the full state again.
            if (compareJson) {
                dayFlag = false;
                Toast.makeText(QActivity.this, Constants.NO_ANSWER, Toast.LENGTH_LONG).show();
            }

        }
    }
    //get desired state in JSON format
    public void readDesiredWidget() throws JSONException {

        // Snapshots every editable widget into desiredJson as the full settings the device should
        // report after a write: status from qBool, manual minutes and load from their buttons, the
        // auto flag from getAutoBoolean and the three programs from the schedule buttons. The load
        // button text must not be empty, since one character is cut off its end.
        if(powerMode) {
            JSONObject q1 = new JSONObject();
            JSONObject q2 = new JSONObject();

            JSONArray turnOnHour = new JSONArray();
            JSONArray turnOnMin = new JSONArray();
            JSONArray turnOffHour = new JSONArray();
            JSONArray turnOffMin = new JSONArray();
            //----------------------------------------
            Button manualOn = (Button) findViewById(R.id.manual_on);
            Button power = (Button) findViewById(R.id.changeP);
            String power_string = power.getText().toString();
            String manualOn_string = manualOn.getText().toString();
            //----------------------------------------
            turnOnHour.put(getHour(R.id.auto_q1, 1));
            turnOnHour.put(getHour(R.id.auto_q2, 1));
            turnOnHour.put(getHour(R.id.auto_q3, 1));

            turnOnMin.put(getMin(R.id.auto_q1, 1));
            turnOnMin.put(getMin(R.id.auto_q2, 1));
            turnOnMin.put(getMin(R.id.auto_q3, 1));

            turnOffHour.put(getHour(R.id.auto_q1, 2));
            turnOffHour.put(getHour(R.id.auto_q2, 2));
            turnOffHour.put(getHour(R.id.auto_q3, 2));

            turnOffMin.put(getMin(R.id.auto_q1, 2));
            turnOffMin.put(getMin(R.id.auto_q2, 2));
            turnOffMin.put(getMin(R.id.auto_q3, 2));

            q1.put(Constants.Q1Status, qBool);
            q1.put(Constants.manualOn1, manualOn_string);
            // Cuts the last character, the "W" added by QPower or the load dialog: "60W" becomes
            // "60", kept as a string as it was sent.
            q1.put("power1", power_string.substring(0,power_string.length() - 1));
            q1.put(Constants.autoQ1, getAutoBoolean());
            q1.put(Constants.turnOnHourQ1, turnOnHour);
            q1.put(Constants.turnOnMinQ1, turnOnMin);
            q1.put(Constants.turnOffHourQ1, turnOffHour);
            q1.put(Constants.turnOffMinQ1, turnOffMin);

            q2.put(Constants.Q2Status, qBool);
            q2.put(Constants.manualOn2, manualOn_string);
            q2.put("power2", power_string.substring(0,power_string.length() - 1));
            q2.put(Constants.autoQ2, getAutoBoolean());
            q2.put(Constants.turnOnHourQ2, turnOnHour);
            q2.put(Constants.turnOnMinQ2, turnOnMin);
            q2.put(Constants.turnOffHourQ2, turnOffHour);
            q2.put(Constants.turnOffMinQ2, turnOffMin);

            // Power mode stores Q1 and Q2 sub-objects, the same shape checkDeviceState rebuilds
            // from the response.
            desiredJson.put(Constants.Q1, q1);
            desiredJson.put(Constants.Q2, q2);

        }else {
            JSONArray turnOnHour = new JSONArray();
            JSONArray turnOnMin = new JSONArray();
            JSONArray turnOffHour = new JSONArray();
            JSONArray turnOffMin = new JSONArray();

            Button manualOnButton = (Button) findViewById(R.id.manual_on);
            Button power = (Button) findViewById(R.id.changeP);
            String power_string = power.getText().toString();
            String manualOn_string = manualOnButton.getText().toString();


            turnOnHour.put(getHour(R.id.auto_q1, 1));
            turnOnHour.put(getHour(R.id.auto_q2, 1));
            turnOnHour.put(getHour(R.id.auto_q3, 1));

            turnOnMin.put(getMin(R.id.auto_q1, 1));
            turnOnMin.put(getMin(R.id.auto_q2, 1));
            turnOnMin.put(getMin(R.id.auto_q3, 1));

            turnOffHour.put(getHour(R.id.auto_q1, 2));
            turnOffHour.put(getHour(R.id.auto_q2, 2));
            turnOffHour.put(getHour(R.id.auto_q3, 2));

            turnOffMin.put(getMin(R.id.auto_q1, 2));
            turnOffMin.put(getMin(R.id.auto_q2, 2));
            turnOffMin.put(getMin(R.id.auto_q3, 2));

            // Otherwise the keys go directly into desiredJson; put replaces earlier values for the
            // same keys but never removes keys left by earlier calls.
            desiredJson.put(qStatus, qBool);
            desiredJson.put(manualOn, manualOn_string);
            desiredJson.put(powerSelected, power_string.substring(0,power_string.length() - 1));
            desiredJson.put(autoQSelected, getAutoBoolean());
            desiredJson.put(turnOnH, turnOnHour);
            desiredJson.put(turnOnM, turnOnMin);
            desiredJson.put(turnOffH, turnOffHour);
            desiredJson.put(turnOffM, turnOffMin);
        }
    }
}

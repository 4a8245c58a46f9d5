/*
 * Holds the JSON keys, command strings, on-screen messages, file name and numeric limits shared by
 * the activities. All fields are public static and not final.
 */
package com.example.josea.nswitchproductapp;

public class Constants {

    public static String DEVICE_MODE = "mode";
    /**
     * A complete scan request, sent as-is; it is the same as an object whose "operation" key has
     * the value "scan".
     */
    public static String OPERATION_SCAN_CMD = "{\"operation\":\"scan\"}";
    public static String CONFIG_CMD = "config";

    public static String OPERATION = "operation";
    public static String SSID_NAME = "ssid";
    public static String JSON_NAME = "name";
    public static String UU_ID = "uuid";
    public static String PASSWORD = "password";
    public static String SHARED_DEVICES_LIST = "sharedDevicesList";
    public static String SHARED_DEVICE = "sharedDevice";
    public static String JSON_PARAMETERS = "parameters";
    public static String SIGNAL = "signal";
    /**
     * Used as a prefix: ConfigActivity appends an index, so the keys it reads are "SSID0", "SSID1"
     * and so on.
     */
    public static String SSID = "SSID";
    public static String LIGHT = "lightSensor";

    public static String DEVICES_JSON = "devices";

    /**
     * These mode strings are sent as the value of the "mode" key and compared word for word with
     * the mode the device reports; DeviceActivity uses "-1" for no mode.
     */
    public static String SWITCH_MODE = "Switch mode";
    public static String LIGHT_MODE = "Light mode";
    public static String POWER_MODE = "Power mode";
    public static String PICK_MODE = "Pick nSwitch mode";

    public static String lightOn1 = "lightOn1";
    public static String lightOn2 = "lightOn2";
    public static String lightOn3 = "lightOn3";
    public static String lightOff1 = "lightOff1";
    public static String lightOff2 = "lightOff2";
    public static String lightOff3 = "lightOff3";
    public static String autoQ1 = "autoQ1";
    public static String autoQ2 = "autoQ2";
    public static String autoQ3 = "autoQ3";
    public static String manualOn1 = "manualOn1";
    public static String manualOn2 = "manualOn2";
    public static String manualOn3 = "manualOn3";
    public static String turnOnHourQ1 = "turnOnHourQ1";
    public static String turnOnHourQ2 = "turnOnHourQ2";
    public static String turnOnHourQ3 = "turnOnHourQ3";
    public static String turnOnMinQ1 = "turnOnMinQ1";
    public static String turnOnMinQ2 = "turnOnMinQ2";
    public static String turnOnMinQ3 = "turnOnMinQ3";
    public static String turnOffHourQ1 = "turnOffHourQ1";
    public static String turnOffHourQ2 = "turnOffHourQ2";
    public static String turnOffHourQ3 = "turnOffHourQ3";
    public static String turnOffMinQ1 = "turnOffMinQ1";
    public static String turnOffMinQ2 = "turnOffMinQ2";
    public static String turnOffMinQ3 = "turnOffMinQ3";

    public static String Q1Status = "Q1status";
    public static String Q2Status = "Q2status";
    public static String Q3Status = "Q3status";


    public static String Q1 = "Q1";
    public static String Q2 = "Q2";
    public static String Q3 = "Q3";

    public static String EMPTY = "";
    public static String ERROR = "Error";

    /**
     * Inclusive bounds on the device name length, checked in ConfigActivity.
     */
    public static int MIN_NAME_LENGTH = 4;
    public static int MAX_NAME_LENGTH = 10;
    /**
     * 36 is the length of a UUID in its usual text form, 32 hex digits plus 4 hyphens.
     */
    public static int UUID_LENGTH = 36;

    /**
     * Private app file that holds the stored devices JSON under the "devices" key.
     */
    public static String FILE_NAME = "Devices.txt";

    public static String DEVICE_ADDRESS = "192.168.4.1";
    public static int DEVICE_PORT = 80;

    public static String NO_ANSWER = "The device did not answer, try again";
    /**
     * Upper limit, 30 seconds, on how long HTTPPostTask keeps polling for the new mode.
     */
    public static int ANSWER_WAIT_MS = 30000;


    public static String DOBLE_CERO = "00";

    public static String NORTH_REGION = "87e4f80f-5080-49f4-a0a1-711d2e19ea49";


}

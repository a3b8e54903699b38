/*
 * Holds English user messages for scorer connection and command outcomes. Each failure message is
 * paired with an int code, numbered consecutively from 503 to 511, while the four success messages
 * have no code.
 */
package com.velrinia;

/**
 * Every field is static but not final, so any code can replace a message or code while the app
 * runs.
 */
public class ErrorStringsEng {

    /**
     * The wired and WiFi success messages have identical text, so the message alone does not tell
     * which link succeeded.
     */
    public static  String WiredLANConnectionSuccess = "Connection Succeeded!!";
    public static  String WiFiLANConnectionSuccess = "Connection Succeeded!!";
    public static String ScorerBLEDisconnected = "Scorer BLE connection dropped!!";
    public static int errScorerBLEDisconnected = 503;

    public static String ScorerBLETimeOut = "Unable to get response from Scorer:Timeout";
    public static int errScorerBLETimeOut = 504;


    public static String ScorerNetworkNotAvailable = "Unable to connect to device!!Please check network connectivity";
    public static int errScorerNetworkNotAvailable = 505;


    public static String ScorerBLEConnectionNotAvailable = "Scorer BLE Connection failed, please restart device if problem persists.";;
    public static int errScorerBLEConnectionNotAvailable = 506;


    public static String ScorerBLECommunicationBreak = "Scorer BLE communication broken";;
    public static int errScorerBLECommunicationBreak = 507;


    public static String ScorerWiFiNetworkNotAvailable = "Unable to connect to WiFi!!Please check configuration.";;
    public static int errScorerWiFiNetworkNotAvailable = 508;

    public static String PhoneWiFiNetworkNotAvailable = "Your Android device is not connected to WiFi!!";;
    public static int errPhoneWiFiNetworkNotAvailable = 509;

    /**
     * The power-off and reboot failures each have a code, but their success messages at the end of
     * the class have none.
     */
    public static String ScorerPiPowerOffFailed = "Raspi Power Off command failed!!";
    public static int errScorerPiPowerOffFailed = 510;

    public static String ScorerPiRebootOffFailed = "Raspi Reboot command failed!!";
    public static int errScorerPiRebootOffFailed = 511;

    public static String ScorerPiPowerOffSuccess = "Raspi Power Off command initiated successfully!!";

    public static String ScorerPiRebootSuccess = "Raspi Reboot command initiated successfully!!";
}

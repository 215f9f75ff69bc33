package com.braberix.api;

/**
 * The XML elements that the card reader's detail data carries.
 */
enum XmlTags {
    StatusCode, StatusMessage, CancelAllowed,
    SerialNumber, BatteryStatus, BatterymV, BatteryCharging, ExternalPower,
    ApplicationName, ApplicationVersion, BluetoothName;

    String getTag() {
        return name();
    }
}

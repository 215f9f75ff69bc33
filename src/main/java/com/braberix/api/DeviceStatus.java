package com.braberix.api;

import java.util.Map;

/**
 * DeviceStatus messages report the status of the device, including battery, power over USB,
 * device serial number and version information.
 */
public class DeviceStatus {
    /**
     * Serial number of the device.
     */
    private final String serialNumber;

    /**
     * Current status of the battery.
     */
    private final String batteryStatus;

    /**
     * Current voltage of the battery in millivolts.
     */
    private final String batterymV;

    /**
     * Charging status of the battery.
     */
    private final String batteryCharging;

    /**
     * Whether the device is powered externally.
     */
    private final String externalPower;

    /**
     * Application name.
     */
    private final String applicationName;

    /**
     * Software version.
     */
    private final String applicationVersion;

    /**
     * The message from the device.
     */
    private final String statusMessage;

    /**
     * The bluetooth name of the device.
     */
    private final String bluetoothName;

    /**
     * DeviceStatus message constructor. Missing values are set to an empty string.
     *
     * @param status Device status.
     */
    DeviceStatus(Map<String, String> status) {
        // Values are kept as received and never parsed, so batterymV is text. A missing key
        // becomes "", but a key mapped to null stays null. A null map throws NullPointerException.
        // All fields are final, so an instance does not change after construction.
        this.serialNumber = status.containsKey(XmlTags.SerialNumber.getTag()) ? status.get(XmlTags.SerialNumber.getTag()) : "";
        this.batteryStatus = status.containsKey(XmlTags.BatteryStatus.getTag()) ? status.get(XmlTags.BatteryStatus.getTag()) : "";
        this.batterymV = status.containsKey(XmlTags.BatterymV.getTag()) ? status.get(XmlTags.BatterymV.getTag()) : "";
        this.batteryCharging = status.containsKey(XmlTags.BatteryCharging.getTag()) ? status.get(XmlTags.BatteryCharging.getTag()) : "";
        this.externalPower = status.containsKey(XmlTags.ExternalPower.getTag()) ? status.get(XmlTags.ExternalPower.getTag()) : "";
        this.applicationName = status.containsKey(XmlTags.ApplicationName.getTag()) ? status.get(XmlTags.ApplicationName.getTag()) : "";
        this.applicationVersion = status.containsKey(XmlTags.ApplicationVersion.getTag()) ? status.get(XmlTags.ApplicationVersion.getTag()) : "";
        this.statusMessage = status.containsKey(XmlTags.StatusMessage.getTag()) ? status.get(XmlTags.StatusMessage.getTag()) : "";
        this.bluetoothName = status.containsKey(XmlTags.BluetoothName.getTag()) ? status.get(XmlTags.BluetoothName.getTag()) : "";
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public String getBatterymV() {
        return batterymV;
    }

    public String getBatteryCharging() {
        return batteryCharging;
    }

    public String getExternalPower() {
        return externalPower;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Lists every field, including the serial number, so logging this output records it.
     */
    @Override
    public String toString() {
        return "DeviceStatus{" +
                "serialNumber='" + serialNumber + '\'' +
                ", batteryStatus='" + batteryStatus + '\'' +
                ", batterymV='" + batterymV + '\'' +
                ", batteryCharging='" + batteryCharging + '\'' +
                ", externalPower='" + externalPower + '\'' +
                ", applicationName='" + applicationName + '\'' +
                ", applicationVersion='" + applicationVersion + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                '}';
    }
}

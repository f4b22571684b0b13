package com.melrizo.androidutils.data.entity;

/**
 * Data to update the device.
 */
public class UpdateDevice {
    // Access password of the device
    public String accessPassword;
}

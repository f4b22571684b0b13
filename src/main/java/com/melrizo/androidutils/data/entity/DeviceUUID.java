/*
 * Holds one device UUID string, which starts empty rather than null.
 */
package com.melrizo.androidutils.data.entity;

public class DeviceUUID {

    // device UUID
    public String UUID = "";
}

package com.melrizo.androidutils.data.entity;

/**
 * Audit data of a device.
 */
public class Audit {
    // device UUID
    public String UUID;

    // device audit event
    public String event;

    // cloud address to connect to.
    public String cloudAddress;
}

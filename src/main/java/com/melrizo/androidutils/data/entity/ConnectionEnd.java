package com.melrizo.androidutils.data.entity;

/**
 * Data for a connection end.
 */
public class ConnectionEnd {
    // device UUID
    public String UUID;

    // cloud address connected to.
    public String connectAddress;
}

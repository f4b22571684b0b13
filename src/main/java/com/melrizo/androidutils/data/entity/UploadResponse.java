package com.melrizo.androidutils.data.entity;

import I2.b_2;

/**
 * There are no setters. httpCode is boxed and may be null.
 */
public final class UploadResponse {
    @b_2("assembly_id")
    private String assemblyId;

    @b_2("http_code")
    private Integer httpCode;

    public final String getAssemblyId() {
        return this.assemblyId;
    }

    public final Integer getHttpCode() {
        return this.httpCode;
    }
}

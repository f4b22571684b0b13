/*
 * Upload reply whose fields Gson fills from the JSON keys assembly_id and http_code; either stays
 * null when its key is absent.
 */
package com.melrizo.androidutils.data.entity;

import com.google.gson.annotations.SerializedName;

public final class UploadResponse {
    @SerializedName("assembly_id")
    private String assemblyId;

    @SerializedName("http_code")
    private Integer httpCode;

    public final String getAssemblyId() {
        return this.assemblyId;
    }

    public final Integer getHttpCode() {
        return this.httpCode;
    }
}

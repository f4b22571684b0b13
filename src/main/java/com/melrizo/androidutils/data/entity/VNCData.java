package com.melrizo.androidutils.data.entity;

import android.text.TextUtils;

/**
 * Data for connecting VNC.
 */
public class VNCData {
    // Object ID
    public String _id;

    // VNC UUID
    public String UUID;

    // VNC cloud address
    public String cloudAddress;

    // VNC cloud password
    public String cloudPassword;

    // Account ID
    public String accountId;

    // Date data is created
    public String createdAt;

    // Date data is last updated
    public String lastUpdatedDate;

    // VNC password
    public String accessPassword;

    /**
     * @return check if the data to request for VNC is valid or not.
     */
   public boolean isValid() {
       // Only UUID, cloudAddress, cloudPassword and accessPassword are required. TextUtils.isEmpty
       // rejects null and "", but whitespace passes. _id, accountId and the dates are not checked.
       return  !TextUtils.isEmpty(UUID) &&
           !TextUtils.isEmpty(cloudAddress) &&
           !TextUtils.isEmpty(cloudPassword) &&
           !TextUtils.isEmpty(accessPassword);

   }

    @Override
    public String toString() {
        return "VNCData{" +
                "_id='" + _id + '\'' +
                ", UUID='" + UUID + '\'' +
                ", cloudAddress='" + cloudAddress + '\'' +
                ", cloudPassword='" + cloudPassword + '\'' +
                ", accountId='" + accountId + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", lastUpdatedDate='" + lastUpdatedDate + '\'' +
                ", accessPassword='" + accessPassword + '\'' +
                '}';
    }
}

/*
 * Holds the keys, tokens, endpoint and bucket names that a caller needs to reach a backup storage
 * service, as plain fields with getters and setters and no checks. Each field keeps its default
 * (null or 0) until a setter or a deserializer fills it. Nothing ties the fields together, so the
 * caller must read platForm and pick the matching set of fields itself. Being Serializable, a
 * whole instance can be written and read back with standard Java serialization.
 */
package com.lanlatro.aipeilian.bean;

import java.io.Serializable;

public class BackupTokenBean implements Serializable {
    private String accessKeyId;
    private String accessKeySecret;
    private String endPoint;
    /**
     * expiration is a plain long with no unit fixed here, and nothing in this class compares it to
     * the clock, so any expiry check is left to the caller.
     */
    private long expiration;
    private String ossBucket;
    private int platForm;
    private String qiniuBucket;
    private String qiniuToken;
    private String securityToken;

    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public String getAccessKeySecret() {
        return this.accessKeySecret;
    }

    public String getEndPoint() {
        return this.endPoint;
    }

    public long getExpiration() {
        return this.expiration;
    }

    public String getOssBucket() {
        return this.ossBucket;
    }

    public int getPlatForm() {
        return this.platForm;
    }

    public String getQiniuBucket() {
        return this.qiniuBucket;
    }

    public String getQiniuToken() {
        return this.qiniuToken;
    }

    public String getSecurityToken() {
        return this.securityToken;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public void setOssBucket(String ossBucket) {
        this.ossBucket = ossBucket;
    }

    public void setPlatForm(int platForm) {
        this.platForm = platForm;
    }

    public void setQiniuBucket(String qiniuBucket) {
        this.qiniuBucket = qiniuBucket;
    }

    public void setQiniuToken(String qiniuToken) {
        this.qiniuToken = qiniuToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    /**
     * Prints all nine fields under labels that differ from the field names: endPoint appears as
     * ossServiceEndPoint and the three access fields carry an sts prefix, so a search of logged
     * output must use these labels.
     */
    public String toString() {
        return "BackupTokenBean{ossBucket='" + getOssBucket() + "', ossServiceEndPoint='" + getEndPoint() + "', platForm=" + getPlatForm() + ", qiniuBucket='" + getQiniuBucket() + "', qiniuToken='" + getQiniuToken() + "', stsAccessKeyId='" + getAccessKeyId() + "', stsAccessKeySecret='" + getAccessKeySecret() + "', stsSecurityToken='" + getSecurityToken() + "', expiration=" + getExpiration() + '}';
    }
}

/*
 * Holds a login result, a jwtToken string and a needCompleteInfo int flag, both unchecked and null
 * or 0 until filled.
 */
package com.lanlatro.aipeilian.bean;

public class LoginBean {
    private String jwtToken;
    private int needCompleteInfo;

    public String getJwtToken() {
        return this.jwtToken;
    }

    public int getNeedCompleteInfo() {
        return this.needCompleteInfo;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public void setNeedCompleteInfo(int needCompleteInfo) {
        this.needCompleteInfo = needCompleteInfo;
    }
}

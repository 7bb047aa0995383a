/*
 * Groups a list of CountryCodeBean entries under one firstName string; both stay null until set,
 * and the setter keeps the given list reference rather than a copy.
 */
package com.lanlatro.aipeilian.bean;

import java.util.List;

public class CountryCodeResp {
    private List<CountryCodeBean> comboList;
    private String firstName;

    public List<CountryCodeBean> getComboList() {
        return this.comboList;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setComboList(List<CountryCodeBean> list) {
        this.comboList = list;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
}

/*
 * Holds one search entry, an int id and its searchKey text, with no checks on either.
 */
package com.lanlatro.aipeilian.bean;

public class SearchBean {
    private int id;
    private String searchKey;

    public int getId() {
        return this.id;
    }

    public String getSearchKey() {
        return this.searchKey;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }
}

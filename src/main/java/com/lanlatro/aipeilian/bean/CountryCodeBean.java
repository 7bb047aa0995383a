/*
 * One entry of CountryCodeResp's comboList. Nothing in the app reads an entry's fields, so it
 * declares none and Gson skips the entry's keys.
 */
package com.lanlatro.aipeilian.bean;

public class CountryCodeBean {
}

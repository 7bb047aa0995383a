/*
 * The payload of ApiService.getQiNiuToken. Nothing in the app calls that method or reads the
 * payload, so it declares no fields.
 */
package com.lanlatro.aipeilian.bean;

public class QiNiuTokenBean {
}

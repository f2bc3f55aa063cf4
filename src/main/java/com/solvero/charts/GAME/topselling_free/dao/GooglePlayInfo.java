/*
 * Immutable pair of the store country code and the cookie string gathered by GooglePlaySetup,
 * which are passed on to chart and sponsored-app requests.
 */
package com.solvero.charts.GAME.topselling_free.dao;

public class GooglePlayInfo {

    private String country;
    private String cookie;

    public GooglePlayInfo(String country, String cookie) {
        this.country = country;
        this.cookie = cookie;
    }

    public String getCountry() {
        return country;
    }

    public String getCookie() {
        return cookie;
    }
}

// Stands in for the com.pj shop platform's Country.
package com.pj.bean;

/**
 * A country, by its ISO code.
 */
public class Country {

    private final String code;

    public Country(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}

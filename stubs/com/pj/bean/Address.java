// Stands in for the com.pj shop platform's Address.
package com.pj.bean;

/**
 * A postal address.
 */
public class Address {

    private final Country country;
    private final String postalCode;

    public Address(Country country, String postalCode) {
        this.country = country;
        this.postalCode = postalCode;
    }

    public Country getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }

}

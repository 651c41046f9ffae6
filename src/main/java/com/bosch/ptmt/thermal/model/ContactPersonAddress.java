/*
 * A plain holder for the parts of one postal address, with a getter and setter for each part and
 * no checks or derived values.
 */
package com.bosch.ptmt.thermal.model;

/**
 * One postal address of a phone-book contact. Every part may be null when the contact does not
 * hold it.
 */
public class ContactPersonAddress {

    /**
     * No constructor is declared, so every part stays null until its setter runs.
     */
    private String street;
    private String city;
    private String postalCode;
    private String country;
    /**
     * Kept as a String like the other parts, so it is stored exactly as written, with nothing
     * parsed from it.
     */
    private String poBoxNumber;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPoBoxNumber() {
        return poBoxNumber;
    }

    public void setPoBoxNumber(String poBoxNumber) {
        this.poBoxNumber = poBoxNumber;
    }
}

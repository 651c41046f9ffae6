package com.bosch.ptmt.thermal.model;

import java.util.List;

/**
 * A contact read from the phone book: its display name with all its phone numbers, e-mail
 * addresses and postal addresses.
 */
public class Contacts {

    private String name;
    private List<String> phoneList;
    private List<String> emailList;
    private List<ContactPersonAddress> addressList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPhoneList() {
        return phoneList;
    }

    public void setPhoneList(List<String> phoneList) {
        this.phoneList = phoneList;
    }

    public List<String> getEmailList() {
        return emailList;
    }

    public void setEmailList(List<String> emailList) {
        this.emailList = emailList;
    }

    public List<ContactPersonAddress> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<ContactPersonAddress> addressList) {
        this.addressList = addressList;
    }
}

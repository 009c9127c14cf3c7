package com.ixvatro.efa.basic;

import java.io.Serializable;

/** A fare for a trip or trip leg: name, price and currency. */
public class Ticket implements Serializable {
    private String name;
    private double fare;
    private String currency;

    public Ticket(String name, double fare, String currency) {
        this.name = name;
        this.fare = fare;
        this.currency = currency;
    }

    public String getName() {
        return name;
    }

    public double getFare() {
        return fare;
    }

    public String getCurrency() {
        return currency;
    }
}

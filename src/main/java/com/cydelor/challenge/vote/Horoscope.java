/*
 * Serializable holder of a sign name and its date range, with start and end written as month.day
 * strings.
 */
package com.cydelor.challenge.vote;

import java.io.Serializable;

public class Horoscope implements Serializable {

    private static final long serialVersionUID = -4310596527577729929L;

    public String name;
    public String start; // "01.01"
    public String end; // "01.31"
}

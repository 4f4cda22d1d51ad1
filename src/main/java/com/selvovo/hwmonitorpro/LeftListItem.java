package com.selvovo.hwmonitorpro;

/**
 * Pairs an id with a Monitor; monitor stays null until assigned.
 */
public class LeftListItem {
    public int id;
    public Monitor monitor;
}

package com.quabelia.bts;

/**
 * Type of the BTS factory field. Nothing creates or uses one yet.
 */
public class Factory {
}

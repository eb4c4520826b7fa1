/*
 * Holds a subscription id with its priority and an integer default flag.
 */
package com.cydelor.challenge.server.response;

import java.io.Serializable;

public class SubGoodsResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    public String subscriptionId;
    public int priority;
    public int isDefault;
}

/*
 * Serializable holder of the surplus, expireTime and inTheMatch values of a dating status reply.
 */
package com.cydelor.challenge.vote;

import java.io.Serializable;

public class DatingStatusResponse implements Serializable {
    private static long versionId = 1L;
    public int surplus;
    public long expireTime;
    public boolean inTheMatch;
}

package com.cydelor.challenge.base;

import java.io.Serializable;

/**
 * This class is for the bundle info passed to every activity through the Intent
 */
public class BaseActivityInfo implements Serializable {

    private static final Long serialVersionUid = 1L;
}

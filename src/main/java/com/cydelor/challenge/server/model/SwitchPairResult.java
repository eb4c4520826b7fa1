/*
 * Serializable switch result with a status compared against SWITCH_STATUS_OPEN, a function switch
 * string and a string config map.
 */
package com.cydelor.challenge.server.model;

import java.io.Serializable;
import java.util.Map;

public class SwitchPairResult implements Serializable {
    public static final int SWITCH_STATUS_OPEN = 1;
    /**
     * Static, so it is not part of the serialized state.
     */
    private static long configVersion = 1;
    public int status;
    public String funcSwitch;
    public Map<String, String> config;
}

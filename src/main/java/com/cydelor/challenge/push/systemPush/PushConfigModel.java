/*
 * Server push config: age ranges as "low-high" strings, plus an area id.
 */
package com.cydelor.challenge.push.systemPush;

import java.io.Serializable;
import java.util.List;

public class PushConfigModel implements Serializable {
    private static final Long VERSION_ID = 1L;
    public List<String> ageRange;
    public String areaId;

}

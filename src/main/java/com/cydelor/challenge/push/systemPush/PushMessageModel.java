/*
 * A base message plus a list of RulesItem rules.
 */
package com.cydelor.challenge.push.systemPush;

import java.util.List;

public class PushMessageModel extends BaseMessageModel {
    private static final Long VERSION_ID = 1L;
    public List<RulesItem> rules;
}

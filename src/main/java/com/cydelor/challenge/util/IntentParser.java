/*
 * Builds an Intent from a string of semicolon-separated fields that must begin with "#Intent".
 * Each field is applied in order: it can set the action, set the component from "package/class",
 * or add an integer extra from "i.key=value". The "#Intent" and "end" fields, and any field not
 * recognised, change nothing.
 */
package com.cydelor.challenge.util;

import android.content.ComponentName;
import android.content.Intent;

public class IntentParser {

    public static void applyIntentField(String field, Intent intent) {
        if (field.equals("#" + Intent.class.getSimpleName())) {
            return;
        } else if (field.equals("end")) {
            return;
        } else if (field.startsWith("action=")) {
            // "#Intent" and "action=" are both seven characters long, so this keeps the text after
            // "action=", e.g. "action=android.intent.action.VIEW".
            String action = field.substring(("#" + Intent.class.getSimpleName()).length());
            intent.setAction(action);
        } else if (field.startsWith("component=")) {
            String component = field.substring("component=".length());
            // "component=com.example/com.example.Main" splits into the package and the class name
            // at "/".
            String[] strings = component.split("/");
            final ComponentName componentName = new ComponentName(strings[0], strings[1]);
            intent.setComponent(componentName);
        } else if (field.startsWith("i.")) {
            String params = field.substring("i.".length());
            String[] strings = params.split("=");
            // "i.count=3" adds the int extra count=3; the value must parse as an integer.
            intent.putExtra(strings[0], Integer.valueOf(strings[1]));
        }
    }

    /**
     * Returns null when the string does not start with "#Intent"; otherwise every field, including
     * "#Intent" itself and "end", goes to applyIntentField.
     */
    public static Intent parseIntentUri(String intentUri) {
        if (intentUri.startsWith("#" + Intent.class.getSimpleName())) {
            final Intent intent = new Intent();
            String[] fields = intentUri.split(";");
            for (String field : fields) {
                IntentParser.applyIntentField(field, intent);
            }
            return intent;
        } else {
            return null;
        }
    }
}

// Stand-in for the Facebook SDK's LoggingBehavior: the kinds of SDK logging an app can switch on.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}

/*
 * Holds chat settings with fixed defaults (enabled, 60-second timeout, 15-second retry interval, 3
 * retries, log printing on); only the token and cache directory have setters.
 */
package com.cydelor.im.config;

public class ChatConfig {

    private static final String TAG = "a";

    private boolean enabled = true;

    private String token;

    private int timeoutSeconds = 60;

    private int retryIntervalSeconds = 15;

    private int maxRetries = 3;

    private String cacheDir;

    /**
     * IM SDK log level (3 = debug and above) and whether the SDK prints its log.
     */
    private int logLevel = 3;

    private boolean logPrintEnabled = true;

    /**
     * Returns this so the token can be set in a chained call; setCacheDir returns nothing and
     * cannot be chained.
     */
    public ChatConfig setToken(String token) {
        this.token = token;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public boolean isLogPrintEnabled() {
        return logPrintEnabled;
    }
}

package com.cydelor.common.network;

import java.io.Serializable;

/**
 * The envelope of a server answer handled by {@link ApiCallback}: status code and message.
 */
public class BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int code;

    public String message;

    /**
     * One of the success codes 200, 0 and 1000.
     */
    public boolean isSuccess() {
        return code == 200 || code == 0 || code == 1000;
    }
}

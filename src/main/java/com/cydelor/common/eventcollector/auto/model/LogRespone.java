/*
 * Response body of the log upload; HeartbeatUploader counts c == 200 with d true as success.
 */
package com.cydelor.common.eventcollector.auto.model;

import java.io.Serializable;

/**
 * 日志上传的响应数据
 */
public class LogRespone implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 状态码
     */
    public int c;
    /**
     * 是否成功
     */
    public boolean d;
    /**
     * 消息
     */
    public String m;
}

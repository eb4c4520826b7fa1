/*
 * Upload envelope that pairs client info with a list of events; logVersion starts as LOG_VERSION
 * and time is stamped from TimeUtils at construction.
 */
package com.cydelor.common.eventcollector.auto.model;

import com.cydelor.common.network.TimeUtils;

import java.util.List;

/**
 * 上传的数据
 */
public class LogInfoModel extends BaseModel {
    public static final String LOG_VERSION = "1.0";
    /**
     * 日志版本
     */
    public String logVersion = LOG_VERSION;
    /**
     * 时间
     */
    public long time;
    /**
     * 客户端信息
     */
    public ClientInfo clientInfo;
    /**
     * 消息事件
     */
    public List<EventInfo> eventInfos;

    public LogInfoModel() {
        time = TimeUtils.getCurrentTime();
    }
}

/*
 * Serializable event record that fills in its own identity when built. Both constructors stamp
 * time from TimeUtils.getCurrentTime() and build id as three random characters, an underscore and
 * that time, for example "k3f_12345" when time is 12345. They also copy the current session id
 * from the AutoEventStatistics singleton, and toString renders the whole object as JSON through
 * JsonUtils.
 */
package com.cydelor.common.eventcollector.auto.model;

import com.cydelor.common.eventcollector.auto.AutoEventStatistics;
import com.cydelor.common.eventcollector.auto.storage.RandomStrings;
import com.cydelor.common.network.TimeUtils;
import com.cydelor.common.utils.JsonUtils;

import java.util.Map;

/**
 * 事件信息
 */
public class EventInfo extends BaseModel {
    private static final long serialVersionUID = 1L;
    /**
     * 事件类型
     */
    public String eventType;
    /**
     * 事件名称<br>
     * 使用者可自定义名称
     */
    public String eventName;
    /**
     * 事件标识<br>
     * 由3位随机串和时间戳生成
     */
    public String id;
    /**
     * 事件触发时间
     */
    public long time;
    /**
     * 会话ID
     */
    public String session;
    /**
     * 事件参数
     */
    public Map<String, String> param;

    /**
     * The no-argument form sets the type to custom_other; eventName and param stay null until the
     * caller sets them.
     */
    public EventInfo() {
        eventType = "custom_other";
        time = TimeUtils.getCurrentTime();
        id = RandomStrings.randomString(3) + "_" + time;
        session = AutoEventStatistics.getInstance().getSessionId();
    }

    public EventInfo(String eventType) {
        this.eventType = eventType;
        time = TimeUtils.getCurrentTime();
        id = RandomStrings.randomString(3) + "_" + time;
        session = AutoEventStatistics.getInstance().getSessionId();
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);

    }

}

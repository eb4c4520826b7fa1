package com.cydelor.common.eventcollector.auto.model;

import java.io.Serializable;

/**
 * 基础数据类型
 */
public class BaseModel implements Serializable {
    /**
     * 序列化版本号
     */
    private static final long serialVersionUID = 1L;
}

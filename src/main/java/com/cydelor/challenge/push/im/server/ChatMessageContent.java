package com.cydelor.challenge.push.im.server;

/**
 * <p>Description: [ 消息的内容体 ]</p>
 */
public interface ChatMessageContent {

}

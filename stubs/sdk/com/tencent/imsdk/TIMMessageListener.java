// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

import java.util.List;

/** New messages for the login user, on the main thread; true stops later listeners getting them. */
public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}

// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk.ext.message;

/** Where a message sits: its server sequence, random, time (s) and whether the login user sent it. */
public class TIMMessageLocator {
    private final long seq;
    private final long rand;
    private final long timestamp;
    private final boolean self;

    public TIMMessageLocator(long seq, long rand, long timestamp, boolean self) {
        this.seq = seq;
        this.rand = rand;
        this.timestamp = timestamp;
        this.self = self;
    }

    @Override
    public String toString() {
        return "TIMMessageLocator{seq=" + seq + ", rand=" + rand + ", timestamp=" + timestamp + ", self=" + self + "}";
    }
}

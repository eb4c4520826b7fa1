// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk.ext.message;

/** A read receipt (named by TIMMessageReceiptListener; this stand-in sends none). */
public class TIMMessageReceipt {
}

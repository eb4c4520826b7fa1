// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

public class TIMTextElem extends TIMElem {
    private String text = "";

    @Override
    public TIMElemType getType() {
        return TIMElemType.Text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

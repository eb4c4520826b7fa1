/*
 * Plain holder for one emoji's tag, drawable resource id, code point, category and position, all
 * set in the constructor.
 */
package com.cydelor.challenge.push.im.emoji;

public class EmojiItem {
    public String tag;
    public int resId;
    public int codePoint;
    public int category;
    public int position;

    public EmojiItem(String t, int r, int p, int c, int pos) {
        this.tag = t;
        this.resId = r;
        this.codePoint = p;
        this.category = c;
        this.position = pos;
    }
}

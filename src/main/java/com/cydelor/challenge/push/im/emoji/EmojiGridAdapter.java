/*
 * Fills one page of an emoji grid with 28 cells, mapping cell i of page p to entry i + p*28 of the
 * EmojiData tables, so page 1 cell 5 shows entry 33. Page 3 shows only 14 emoji (entries 84 to
 * 97), hides cells 14 to 26 and puts a delete icon in cell 27. getItem gives the emoji as a
 * string, which is empty for cells with no emoji.
 */
package com.cydelor.challenge.push.im.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cydelor.challenge.R;
import com.cydelor.challenge.push.im.adapter.EmojiData;

public class EmojiGridAdapter extends BaseAdapter {
    private Context context;
    public int pageIndex;
    @Override
    public Object getItem(int i) {
        return getEmojiText(i);
    }

    public EmojiGridAdapter(Context context, int indexPage) {
        super();
        this.context = context;
        this.pageIndex = indexPage;
    }

    /**
     * Empty for positions past the page and for page 3 cells after 13, matching the cells getView
     * leaves without an emoji.
     */
    public String getEmojiText(int index) {
        if (index >= 28) {
            return "";
        }
        // 28是单页表情列表的长度
        if (pageIndex == 3 && index > 13) {
            return "";
        }
        return new String(Character.toChars(EmojiData.emojiCodePoints[index + pageIndex * 28]));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only inflated when the grid offers no view to reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_expression_in_gridview,viewGroup, false);
        }
        ImageView img = view.findViewById(R.id.iv_item);
        if (pageIndex == 3) {
            // 第四页表情
            if (i < 14) {
                img.setImageResource(EmojiData.emojiResIds[i + pageIndex * 28]);
            } else if (i == 27) {
                img.setImageResource(R.drawable.icon_expression_delete);
            } else {
                img.setVisibility(View.GONE);
            }
        } else {
            // 前三页表情
            if (i < 28) {
                img.setImageResource(EmojiData.emojiResIds[i + pageIndex * 28]);
            } else if (i < 111) {
                img.setVisibility(View.GONE);
            } else {
                img.setImageResource(R.drawable.icon_expression_delete);
            }
        }

        return view;
    }

    @Override
    public int getCount() {
        // 每一页的表情数量28
        return 28;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}

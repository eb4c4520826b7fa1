/*
 * Converts between emoji characters and the bracketed number tags that index the parallel
 * EmojiData tables. toEmojiTags swaps each known emoji for its tag, and toEmojiChars turns tags
 * back into characters. applyEmojiSpans finds tags in the tagged copy of a text and lays scaled
 * drawable ImageSpans over the matching characters of the untagged text.
 */
package com.cydelor.challenge.push.im.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.cydelor.challenge.push.im.adapter.EmojiData;
import com.cydelor.common.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiUtil {

    public static SpannableString applyEmojiSpans(Context context, TextView view, String src) {
        // match on the tagged form, but place spans on the original text
        String tagged = toEmojiTags(src);
        SpannableString spannable = new SpannableString(src);
        Resources res = context.getResources();
        Pattern p = Pattern.compile("\\[h\\]([0-9]+)\\[/h\\]");
        Matcher m = p.matcher(tagged);
        int offsetLength = 0;
        int count1ByteText = 0;
        while (m.find()) {
            String a = m.group();
            try {
                int index = Integer.parseInt(a.replace("[h]", "").replace("[/h]", ""));
                // Maps the tag's position back to the source. Each earlier tag that resolved
                // counts as 7 characters longer than its emoji, plus 1 more when that emoji is a
                // single char; e.g. a tag at 20 after one two-char emoji maps to 13.
                int start = m.start() - offsetLength * 7 - count1ByteText;
                if (start < 0) {
                    start = 0;
                }
                Integer res_id = EmojiData.emojiResIds[index];
                if (res_id != null) {
                    // Each match decodes and scales its own bitmap to the computed size.
                    int emojiSize = fixEmojiSize(view);
                    Bitmap bmp = BitmapFactory.decodeResource(res, res_id);
                    bmp = Bitmap.createScaledBitmap(bmp, emojiSize, emojiSize, true);
                    ImageSpan imageSpan = new ImageSpan(context, bmp);
                    int codePointLength = new String(Character.toChars(EmojiData.emojiCodePoints[index])).length();
                    if (codePointLength == 1) {
                        count1ByteText ++;
                    }
                    // A span that would run past the source text is skipped, but offsetLength
                    // still grows, so later positions keep their shift.
                    if (start < spannable.length() && start + codePointLength <= spannable.length()) {
                        spannable.setSpan(imageSpan, start, start + codePointLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    offsetLength++;
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // A number too large for int, or past the table, is skipped without moving the offsets.
                continue;
            }
        }
        return spannable;
    }

    public static String toEmojiChars(String message) {
        Pattern pattern = Pattern.compile("\\[h\\]([0-9]+)\\[/h\\]");
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            String a = matcher.group();
            // Here a number too large for int, or one past the table, leaves the tag as it is.
            int codePoint;
            try {
                int index = Integer.parseInt(a.replace("[h]", "").replace("[/h]", ""));
                codePoint = EmojiData.emojiCodePoints[index];
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                continue;
            }
            // The matcher keeps scanning the original string while replace swaps every copy of the
            // tag in message, so a repeated tag is already gone when found again.
            message = message.replace(matcher.group(), new String(Character.toChars(codePoint)));
        }
        return message;
    }

    public static String toEmojiTags(String source) {
        if (StringUtils.isEmpty(source)) {
            return "";
        }
        int i = 0;
        // The loop runs over the length of emojiResIds while reading emojiCodePoints and
        // emojiTags, so those tables must be at least as long.
        int emojiLength = EmojiData.emojiResIds.length;
        while (i < emojiLength) {
            source = source.replace(new String(Character.toChars(EmojiData.emojiCodePoints[i])), EmojiData.emojiTags[i]);
            i++;
        }
        return source;
    }

    private static int fixEmojiSize(TextView view) {
        // The text size is cut to int before the 13/10 scale, e.g. 40.5px gives 40*13/10 = 52.
        return (int) view.getTextSize() * 13 / 10;
    }
}

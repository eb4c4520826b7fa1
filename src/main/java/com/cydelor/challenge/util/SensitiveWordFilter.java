/*
 * Checks and masks sensitive words in user text using a character tree built from ten raw
 * dictionary files. Each dictionary line is lower-cased and wrapped in spaces before insertion,
 * and text is padded and lower-cased the same way before matching, so only whole words surrounded
 * by spaces or text ends match. init must finish before any check finds anything, since
 * matchWordAt returns 0 while the tree is null. The filter methods run matching on a background
 * thread and deliver results through SensitiveWordCallback on the UI thread, updating chat message
 * objects in place.
 */
package com.cydelor.challenge.util;

import android.content.Context;

import com.cydelor.challenge.R;
import com.cydelor.challenge.push.im.server.ChatMessageModel;
import com.cydelor.challenge.push.im.server.ChatMsgText;
import com.cydelor.challenge.server.model.MatchUser;
import com.cydelor.common.utils.DisplayUtils;
import com.cydelor.common.utils.LogUtils;
import com.cydelor.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensitiveWordFilter {
    public static String TAG = "SensitiveWordsUtils";
    /**
     * Root of the word tree; a new tree is fully built before being assigned, so readers see
     * either null, the previous tree, or a complete new one.
     */
    public static volatile HashMap sensitiveWordTree;

    /**
     * init 建议放到线程中初始化
     *
     */
    public static synchronized void init(Context context){
        // A load failure is only printed, and the previously built tree, if any, stays in use.
        try {
            buildWordTree(context);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static  Set<String> loadWordSets(Context context) throws Exception {
        Integer[] dicts = {R.raw.de, R.raw.it, R.raw.ja, R.raw.ko, R.raw.en, R.raw.es, R.raw.hi, R.raw.pt, R.raw.ru, R.raw.ar};
        Set<String> wordSet = new HashSet<>();
        for (int i = 0; i < dicts.length; i++) {
            // 读取敏感词库
            InputStream is = context.getResources().openRawResource(dicts[i]);
            InputStreamReader read = new InputStreamReader(is, "UTF-8");
            try {
                BufferedReader bufferedReader = new BufferedReader(read);
                String txt = null;
                // 读取文件，将文件内容放入到set中
                while ((txt = bufferedReader.readLine()) != null) {
                    // Padding each entry, e.g. "bad" stored as " bad ", means "badge" in text
                    // never matches; matching code must pad input the same way.
                    wordSet.add(" "+txt.toLowerCase()+" ");
                }
            } catch (Exception e) {
                throw e;
            } finally {
                read.close();
            }
        }

        return wordSet;
    }

    /**
     * 读取敏感词库，将敏感词放入HashSet中，构建一个DFA算法模型：<br>
     * 中 = { isEnd = 0 国 = {<br>
     * isEnd = 1 人 = {isEnd = 0 民 = {isEnd = 1} } 男 = { isEnd = 0 人 = {
     * isEnd = 1 } } } } 五 = { isEnd = 0 星 = { isEnd = 0 红 = { isEnd = 0 旗 =
     * { isEnd = 1 } } } }
     *
     *
     */
    private static void buildWordTree(Context context) throws Exception {
        Set<String> wordSet = loadWordSets(context); // 初始化敏感词库对象
        // An empty word set leaves the existing tree in place rather than installing an empty one.
        if (null != wordSet && wordSet.size() > 0) {
            // 初始化HashMap对象并控制容器的大小
            HashMap tree = new HashMap(wordSet.size());
            String key = null;
            Map nowMap = null;
            Map<String, String> newWorMap = null;
            // 迭代keySet
            Iterator<String> iterator = wordSet.iterator();
            while (iterator.hasNext()) {
                key = iterator.next(); // 关键字
                nowMap = tree;
                for (int i = 0; i < key.length(); i++) {
                    char keyChar = key.charAt(i); // 转换成char型
                    Object wordMap = nowMap.get(keyChar); // 获取

                    if (null != wordMap) { // 如果存在该key，直接赋值
                        nowMap = (Map) wordMap;
                    } else { // 不存在则，则构建一个map，同时将isEnd设置为0，因为他不是最后一个
                        newWorMap = new HashMap<String, String>();
                        newWorMap.put("isEnd", "0"); // 不是最后一个
                        nowMap.put(keyChar, newWorMap);
                        nowMap = newWorMap;
                    }

                    if (i == key.length() - 1) {
                        // A word that is a prefix of a longer one marks its inner node with "1"
                        // while the longer word's nodes continue below it.
                        nowMap.put("isEnd", "1"); // 最后一个
                    }
                }
            }
            sensitiveWordTree = tree;
        }

    }

    /**
     * 检查文字中是否包含敏感字符，检查规则如下：<br>
     * 1.全文本检查<br>
     * 2.匹配成功的关键字最小长度为两个字符<br>
     *
     * @param text    待检测文本
     * @param matchType 匹配规则&nbsp;1：最小匹配规则，2：最大匹配规则
     * @return true:包含 false:不包含
     */
    public static boolean containsSensitiveWord(String text, int matchType) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        // Padding makes a sensitive word at the very start or end of the text match like one in
        // the middle.
        text = " "+text.toLowerCase()+" ";
        boolean flag = false;
        long time0 = System.currentTimeMillis();
        // Every offset is scanned even after a match is found, so the run time does not depend on
        // whether a word is present.
        for (int i = 0; i < text.length(); i++) {
            if (matchWordAt(text, i, matchType) > 0) {
                flag = true;
            }
        }
        long time1 = System.currentTimeMillis();
        LogUtils.d(TAG,"check time:"+(time1-time0));
        return flag;
    }

    /**
     * 检查文字中是否包含敏感字符, 检测所有
     * @param text 待检测文本
     * @return true:包含 false:不包含
     */
    public static boolean containsSensitiveWord(String text) {
        // Defaults to type 2, the longest-match rule.
        return containsSensitiveWord(text, 2);
    }

    /**
     * 判断是否包含手机号 去除所有空格 连续数字9到13个
     * @param text 待检测文本
     * @return true:包含 false:不包含
     */
    public static boolean containsPhoneNumber(String text){
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        boolean flag = false;
        String pattern = " +";
        // Spaces are removed first, so "138 1234 5678" becomes an 11-digit run and counts as a
        // phone number.
        String phoneStr = text.replaceAll(pattern,"");
        Matcher m = Pattern.compile("\\d+").matcher(phoneStr);
        while(m.find()) {
            for (int i = 0; i <= m.groupCount(); i++) {
                // The pattern has no groups, so the inner loop runs once per digit run; only runs
                // of 9 to 13 digits set the flag.
                if(m.group().length()>=9&&m.group().length()<=13) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 获取文字中的敏感词
     *
     * @param text      待检测文本
     * @param matchType 匹配规则&nbsp;1：最小匹配规则，2：最大匹配规则
     * @return 文字中的敏感词
     */
    public static Set<String> findSensitiveWords(String text, int matchType) {
        long time0 = System.currentTimeMillis();
        Set<String> sensitiveWordList = new HashSet<>();
        for (int i = 0; i < text.length(); i++) {
            int length = matchWordAt(text, i, matchType);
            if (length > 0) { // 判断是否包含敏感字符
                // After a match the scan resumes at its last character, so adjacent words may
                // share one separating space.
                String sensitiveWord = text.substring(i, i + length);
                sensitiveWordList.add(sensitiveWord);
                // 减2的原因，是因为for会自增，且下一个词可共用末尾空格
                i = i + length - 2;
            }

        }
        long time1 = System.currentTimeMillis();
        LogUtils.d(TAG,"check time:"+(time1-time0));
        return sensitiveWordList;
    }

    public static interface  SensitiveWordCallback {
        void onTextFiltered(String filteredText);
        void onChatMessagesFiltered(List<ChatMessageModel> filteredChatMessages);
        void onMatchUsersFiltered(List<MatchUser> filteredMatchUsers);
    }

    /**
     * Returns masked, lower-cased and trimmed text when a word is found, and otherwise the
     * original text with its case kept.
     */
    public static void  filterText(final String text, final char rule, final int matchType, final SensitiveWordCallback callback ) {
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                final String padded = " " + text + " ";
                String lowerText = padded.toLowerCase();
                Set<String> words = findSensitiveWords(lowerText, matchType);
                boolean hasWords = !words.isEmpty();
                lowerText = maskWords(lowerText, words, rule);
                final String filtered = lowerText;
                final boolean hasSensitiveWords = hasWords;
                DisplayUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback!=null) {
                            if (hasSensitiveWords) {
                                callback.onTextFiltered(filtered.trim());
                            } else {
                                // 无敏感词时返回原文(去掉补充的首尾空格)
                                if(padded.length()>2){
                                    callback.onTextFiltered(padded.substring(1,padded.length()-1));
                                }else {
                                    // Only empty text reaches this branch, and it passes back the
                                    // two padding spaces.
                                    callback.onTextFiltered(padded);
                                }
                            }
                        }
                    }
                });

            }
        });
    }


    /**
     * Masks each text message (msgType 1) in place and then hands the same list to the callback on
     * the UI thread.
     */
    public static void  filterChatMessages(final List<ChatMessageModel> chatMessages, final char rule, final int matchType, final SensitiveWordCallback callback) {
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                for(ChatMessageModel message:chatMessages){
                    if(message.msgType == 1){
                        String text = " "+ message.body + " ";
                        text = text.toLowerCase();
                        Set<String> words = findSensitiveWords(text, matchType);
                        boolean hasWords = !words.isEmpty();
                        text = maskWords(text, words, rule);

                        ChatMsgText textInfo = (ChatMsgText) message.mChatMsg;
                        if(hasWords){
                            textInfo.mContent = text.trim();
                            textInfo.mHasSensitiveWords = 1;
                        }else {
                            // A message with no dictionary hit can still be hidden as six
                            // asterisks when EmojiUtils.shouldHideText accepts its body.
                            if(EmojiUtils.shouldHideText(message.body)){
                                textInfo.mContent = "******";
                                textInfo.mHasSensitiveWords = 1;
                            }else {
                                // Clean messages keep their existing mContent; only the flag is
                                // reset to 0.
                                textInfo.mHasSensitiveWords = 0;
                            }
                        }
                    }
                }
                DisplayUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback!=null) {
                            callback.onChatMessagesFiltered(chatMessages);
                        }
                    }
                });

            }
        });
    }


    /**
     * Same masking as filterChatMessages, but applied to each user's most recent message, skipping
     * users without a text message.
     */
    public static void  filterMatchUsers(final List<MatchUser> matchUsers, final char rule, final int matchType, final SensitiveWordCallback callback) {
        DisplayUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                for(MatchUser user:matchUsers){
                    //无最后一条聊天记录， 或者不是文字， 不处理
                    if(user==null || user.recentMsg ==null||user.recentMsg.mChatMsg==null||user.recentMsg.msgType!= 1)
                        continue;
                    String text = " "+ user.recentMsg.body + " ";
                    text = text.toLowerCase();
                    Set<String> words = findSensitiveWords(text, matchType);
                    boolean hasWords = !words.isEmpty();
                    text = maskWords(text, words, rule);

                    ChatMsgText textInfo = (ChatMsgText) user.recentMsg.mChatMsg;
                    if(hasWords){
                        textInfo.mContent = text.trim();
                        textInfo.mHasSensitiveWords = 1;
                    }else {
                        if(EmojiUtils.shouldHideText(user.recentMsg.body)){
                            textInfo.mContent = "******";
                            textInfo.mHasSensitiveWords = 1;
                        }else {
                            textInfo.mHasSensitiveWords = 0;
                        }
                    }
                }
                DisplayUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback!=null) {
                            callback.onMatchUsersFiltered(matchUsers);
                        }
                    }
                });

            }
        });
    }

    /**
     * Each word is looked up in the unmasked text, so adjacent words that share a space are all
     * masked. The matched word includes its padding spaces, so they are masked too. With "bad" in
     * the dictionary, " so bad day " becomes " so*****day ".
     */
    private static String maskWords(String text, Set<String> words, char rule) {
        // Each replacement has the same length as the word, so offsets found in the unchanged text
        // still line up in the builder.
        StringBuilder masked = new StringBuilder(text);
        for (String word : words) {
            for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
                masked.replace(at, at + word.length(), repeatChar(rule, word.length()));
            }
        }
        return masked.toString();
    }

    /**
     * 生成由替换字符重复组成的字符串
     *@param  rule 替换字符
     *@param  size 重复次数
    */

    private static String repeatChar(char rule, int size){

        String result = String.valueOf(rule);

        for(int i=1;i<size;i++){
            result +=rule;

        }

        return result;
    }


    /**
     * Returns the length of the word found at offset, or 0. Type 1 stops at the first word end,
     * while type 2 keeps walking as long as the tree continues and returns the last word end it
     * passed. A word under 2 characters, or no word end, gives 0.
     */
    private static int matchWordAt(String text, int offset, int matchType) {
        int matchFlag = 0;
        int endLength = 0;
        if(sensitiveWordTree==null){
            return 0;
        }
        boolean flag = false;
        char word;
        Map nowMap = sensitiveWordTree;
        // With " bad " and " bad day " in the tree and text " bad day ", type 1 returns 5 at the
        // first end while type 2 continues and returns 9.
        for (int i = offset; i < text.length(); i++) {
            word = text.charAt(i);
            nowMap = (Map) nowMap.get(word); // 获取指定key
            if (nowMap != null) { // 存在，则判断是否为最后一个
                matchFlag++; // 找到相应key，匹配标识+1
                if ("1".equals(nowMap.get("isEnd"))) { // 如果为最后一个，标记匹配成功
                    flag = true;
                    endLength = matchFlag;
                    if(1==matchType) {
                        // 最小规则，直接返回
                        break;
                    }
                }
            } else { // 不存在，直接返回
                break;
            }
        }
        matchFlag = endLength;
        // A path that stops before any word end leaves flag false, so a partial prefix of a longer
        // word returns 0.
        if (matchFlag < 2 || !flag) { // 长度必须大于等于2，为词
            matchFlag = 0;
        }
        return matchFlag;
    }

}

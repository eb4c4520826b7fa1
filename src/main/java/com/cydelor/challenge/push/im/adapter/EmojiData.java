/*
 * Holds three lookup tables for emoji that are matched by array index: a text tag, a drawable
 * resource and a Unicode code point for each slot. Index i of emojiTags goes with index i of
 * emojiResIds and emojiCodePoints. Adding, removing or moving an entry in one array must therefore
 * be mirrored in the others.
 */
package com.cydelor.challenge.push.im.adapter;

import com.cydelor.challenge.R;

public class EmojiData {

    /**
     * Each of the 99 tags has the form [h]NN[/h], where NN is the slot index in two digits; for
     * example, index 13 is "[h]13[/h]". Slots 27, 55, 83 and 98 hold "[h]dd[/h]" instead, so that
     * one tag appears four times and is not unique.
     */
    public static final String[] emojiTags = {
        "[h]00[/h]", "[h]01[/h]", "[h]02[/h]", "[h]03[/h]", "[h]04[/h]", "[h]05[/h]",
        "[h]06[/h]", "[h]07[/h]", "[h]08[/h]", "[h]09[/h]", "[h]10[/h]", "[h]11[/h]",
        "[h]12[/h]", "[h]13[/h]", "[h]14[/h]", "[h]15[/h]", "[h]16[/h]", "[h]17[/h]",
        "[h]18[/h]", "[h]19[/h]", "[h]20[/h]", "[h]21[/h]", "[h]22[/h]", "[h]23[/h]",
        "[h]24[/h]", "[h]25[/h]", "[h]26[/h]", "[h]dd[/h]", "[h]28[/h]", "[h]29[/h]",

        "[h]30[/h]", "[h]31[/h]", "[h]32[/h]", "[h]33[/h]", "[h]34[/h]", "[h]35[/h]",
        "[h]36[/h]", "[h]37[/h]", "[h]38[/h]", "[h]39[/h]", "[h]40[/h]", "[h]41[/h]",
        "[h]42[/h]", "[h]43[/h]", "[h]44[/h]", "[h]45[/h]", "[h]46[/h]", "[h]47[/h]",
        "[h]48[/h]", "[h]49[/h]", "[h]50[/h]", "[h]51[/h]", "[h]52[/h]", "[h]53[/h]",
        "[h]54[/h]", "[h]dd[/h]", "[h]56[/h]", "[h]57[/h]", "[h]58[/h]", "[h]59[/h]",

        "[h]60[/h]", "[h]61[/h]", "[h]62[/h]", "[h]63[/h]", "[h]64[/h]", "[h]65[/h]",
        "[h]66[/h]", "[h]67[/h]", "[h]68[/h]", "[h]69[/h]", "[h]70[/h]", "[h]71[/h]",
        "[h]72[/h]", "[h]73[/h]", "[h]74[/h]", "[h]75[/h]", "[h]76[/h]", "[h]77[/h]",
        "[h]78[/h]", "[h]79[/h]", "[h]80[/h]", "[h]81[/h]", "[h]82[/h]", "[h]dd[/h]",

        "[h]84[/h]", "[h]85[/h]", "[h]86[/h]", "[h]87[/h]", "[h]88[/h]", "[h]89[/h]",
        "[h]90[/h]", "[h]91[/h]", "[h]92[/h]", "[h]93[/h]", "[h]94[/h]", "[h]95[/h]",
        "[h]96[/h]", "[h]97[/h]", "[h]dd[/h]"};


    /**
     * Drawables follow the same 99-slot order as emojiTags: slot N uses emoji_N, except the four
     * "dd" slots, which use icon_expression_delete. There are 27 emoji before each of the first
     * three delete entries (0–26, 28–54, 56–82) and 14 in the last run (84–97), so a delete entry
     * falls on every 28th slot.
     */
    public static final int[] emojiResIds = {
        R.drawable.emoji_00, R.drawable.emoji_01, R.drawable.emoji_02, R.drawable.emoji_03,
        R.drawable.emoji_04, R.drawable.emoji_05, R.drawable.emoji_06, R.drawable.emoji_07,
        R.drawable.emoji_08, R.drawable.emoji_09, R.drawable.emoji_10, R.drawable.emoji_11,
        R.drawable.emoji_12, R.drawable.emoji_13, R.drawable.emoji_14, R.drawable.emoji_15,
        R.drawable.emoji_16, R.drawable.emoji_17, R.drawable.emoji_18, R.drawable.emoji_19,
        R.drawable.emoji_20, R.drawable.emoji_21, R.drawable.emoji_22, R.drawable.emoji_23,
        R.drawable.emoji_24, R.drawable.emoji_25, R.drawable.emoji_26, R.drawable.icon_expression_delete,
        R.drawable.emoji_28, R.drawable.emoji_29,

        R.drawable.emoji_30, R.drawable.emoji_31, R.drawable.emoji_32, R.drawable.emoji_33,
        R.drawable.emoji_34, R.drawable.emoji_35, R.drawable.emoji_36, R.drawable.emoji_37,
        R.drawable.emoji_38, R.drawable.emoji_39, R.drawable.emoji_40, R.drawable.emoji_41,
        R.drawable.emoji_42, R.drawable.emoji_43, R.drawable.emoji_44, R.drawable.emoji_45,
        R.drawable.emoji_46, R.drawable.emoji_47, R.drawable.emoji_48, R.drawable.emoji_49,
        R.drawable.emoji_50, R.drawable.emoji_51, R.drawable.emoji_52, R.drawable.emoji_53,
        R.drawable.emoji_54, R.drawable.icon_expression_delete, R.drawable.emoji_56, R.drawable.emoji_57,
        R.drawable.emoji_58, R.drawable.emoji_59,

        R.drawable.emoji_60, R.drawable.emoji_61, R.drawable.emoji_62, R.drawable.emoji_63,
        R.drawable.emoji_64, R.drawable.emoji_65, R.drawable.emoji_66, R.drawable.emoji_67,
        R.drawable.emoji_68, R.drawable.emoji_69, R.drawable.emoji_70, R.drawable.emoji_71,
        R.drawable.emoji_72, R.drawable.emoji_73, R.drawable.emoji_74, R.drawable.emoji_75,
        R.drawable.emoji_76, R.drawable.emoji_77, R.drawable.emoji_78, R.drawable.emoji_79,
        R.drawable.emoji_80, R.drawable.emoji_81, R.drawable.emoji_82, R.drawable.icon_expression_delete,

        R.drawable.emoji_84, R.drawable.emoji_85, R.drawable.emoji_86, R.drawable.emoji_87,
        R.drawable.emoji_88, R.drawable.emoji_89, R.drawable.emoji_90, R.drawable.emoji_91,
        R.drawable.emoji_92, R.drawable.emoji_93, R.drawable.emoji_94, R.drawable.emoji_95,
        R.drawable.emoji_96, R.drawable.emoji_97, R.drawable.icon_expression_delete};

    /**
     * Unicode code points per slot, with 0x0 marking slots that have no character: the delete
     * slots 27, 55 and 83 and every entry from 98 on. This array has 112 entries against 99 in the
     * other two, so only indexes 0–98 pair with a tag and a drawable. Most values are above 0xFFFF
     * and take two UTF-16 chars (a surrogate pair) in a Java String, while 0x263A, 0x2639 and
     * 0x2764 take one.
     */
    public static final int[] emojiCodePoints = {
        0x1F603, 0x1F604, 0x1F601, 0x1F606, 0x1F605, 0x1F602,
        0x1F923, 0x1F60A, 0x263A, 0x1F642, 0x1F643, 0x1F609,
        0x1F60C, 0x1F60D, 0x1F618, 0x1F617, 0x1F619, 0x1F61A,
        0x1F60B, 0x1F61B, 0x1F61C, 0x1F61D, 0x1F928, 0x1F60E,
        0x1F929, 0x1F60F, 0x1F612, 0x0, 0x1F614, 0x1F61E,
        0x1F61F, 0x1F615, 0x1F641, 0x2639, 0x1F623, 0x1F616,
        0x1F629, 0x1F625, 0x1F62D, 0x1F624, 0x1F621, 0x1F620,
        0x1F92F, 0x1F632, 0x1F633, 0x1F631, 0x1F628, 0x1F630,
        0x1F613, 0x1F62B, 0x1F622, 0x1F917, 0x1F914, 0x1F92D,
        0x1F925, 0x0, 0x1F636, 0x1F610, 0x1F611, 0x1F62C,
        0x1F92A, 0x1F644, 0x1F626, 0x1F627, 0x1F62F, 0x1F62E,
        0x1F634, 0x1F635, 0x1F924, 0x1F62A, 0x1F910, 0x1F922,
        0x1F92E, 0x1F927, 0x1F637, 0x1F912, 0x1F915, 0x1F911,
        0x1F920, 0x1F608, 0x1F921, 0x1F4A9, 0x1F480, 0x0,
        0x1F63B, 0x1F639, 0x1F44F, 0x1F48D, 0x1F64A, 0x1F648,
        0x1F649, 0x1F4AF, 0x1F48B, 0x2764, 0x1F493, 0x1F494,
        0x1F495, 0x1F498, 0x0, 0x0, 0x0, 0x0,
        0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
        0x0, 0x0, 0x0, 0x0
    };
}

package com.alderen.mobile.android.base.lib.util;

import com.alderen.mobile.android.base.lib.R;

/**
 * Emoji tables of the chat input, five pages of 17. Page N has the drawables to show
 * (expressionImgsN) and, at the same positions, the names "[raleighfaceK]" where K (1 to 85) is
 * the 1-based position of the emoji in {@link EmojiLib#EmojiaArrays}; EmojItemClickListener reads
 * K back from the name.
 * All cells show the one face drawable R.drawable.raleighface; the emoji itself is what gets typed.
 */
public class Expressions {
    private static final int PAGE_SIZE = 17;

    public static int[] expressionImgs0 = images();
    public static String[] expressionImgNames0 = names(0);

    public static int[] expressionImgs1 = images();
    public static String[] expressionImgNames1 = names(1);

    public static int[] expressionImgs2 = images();
    public static String[] expressionImgNames2 = names(2);

    public static int[] expressionImgs3 = images();
    public static String[] expressionImgNames3 = names(3);

    public static int[] expressionImgs4 = images();
    public static String[] expressionImgNames4 = names(4);

    private static int[] images() {
        int[] images = new int[PAGE_SIZE];
        for (int i = 0; i < PAGE_SIZE; i++) {
            images[i] = R.drawable.raleighface;
        }
        return images;
    }

    private static String[] names(int page) {
        String[] names = new String[PAGE_SIZE];
        for (int i = 0; i < PAGE_SIZE; i++) {
            names[i] = "[raleighface" + (page * PAGE_SIZE + i + 1) + "]";
        }
        return names;
    }
}

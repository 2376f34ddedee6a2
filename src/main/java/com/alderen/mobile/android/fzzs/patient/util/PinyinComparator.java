/*
 * Sorting works in two passes. Each entity must first go through getFirstLetter, which stores a
 * letter in it; compare then reads only that stored letter. The letter comes from the first
 * character of the trimmed nickname, passed through ICU's Han-to-Latin-to-ASCII chain. Its first
 * character is kept if it is A-Z, and "#" is used otherwise.
 */
package com.alderen.mobile.android.fzzs.patient.util;

import android.icu.text.Transliterator;

import com.alderen.mobile.android.fzzs.patient.entity.DoctorEntity;

import java.util.Comparator;
import java.util.Locale;

/**
 * 按拼音首字母排序联系人: A-Z by the first letter of the name's pinyin, "#" (not a letter) last.
 */
public class PinyinComparator implements Comparator<DoctorEntity> {
    private static final String OTHER_LETTER = "#";
    /**
     * Created on first use and then reused for every later entity.
     */
    private Transliterator transliterator;

    /**
     * 取名字拼音的首字母, stored in the entity's sortLetters ("A".."Z" or "#").
     */
    public void getFirstLetter(DoctorEntity entity) {
        String name = entity.getNickname();
        String letter = OTHER_LETTER;
        if (name != null && name.trim().length() > 0) {
            String first = name.trim().substring(0, 1);
            try {
                if (transliterator == null) {
                    transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
                }
                // For example, "张" becomes "zhang", which gives "Z". If transliteration throws,
                // the raw character is kept, so a Latin initial still sorts correctly.
                first = transliterator.transliterate(first);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (first.length() > 0) {
                String upper = first.substring(0, 1).toUpperCase(Locale.US);
                if (upper.matches("[A-Z]")) {
                    letter = upper;
                }
            }
        }
        entity.setSortLetters(letter);
    }

    @Override
    public int compare(DoctorEntity o1, DoctorEntity o2) {
        // An entity that never went through getFirstLetter counts as "#" and sorts last. Equal
        // letters compare as 0, so order within one letter is left to the sort.
        String l1 = o1.getSortLetters() == null ? OTHER_LETTER : o1.getSortLetters();
        String l2 = o2.getSortLetters() == null ? OTHER_LETTER : o2.getSortLetters();
        if (l1.equals(l2)) {
            return 0;
        } else if (OTHER_LETTER.equals(l1)) {
            return 1;
        } else if (OTHER_LETTER.equals(l2)) {
            return -1;
        }
        return l1.compareTo(l2);
    }
}

package com.calvotor.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops emoji (supplementary characters, the symbol blocks U+2600-U+27BF, variation selector 16
 * and the zero width joiner) from typed or pasted text.
 */
public class EmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder sb = new StringBuilder();
        boolean changed = false;
        int i = start;
        while (i < end) {
            int cp = Character.codePointAt(source, i);
            int len = Character.charCount(cp);
            if (isEmoji(cp)) {
                changed = true;
            } else {
                sb.append(source, i, i + len);
            }
            i += len;
        }
        // null keeps the source as it is
        return changed ? sb.toString() : null;
    }

    private static boolean isEmoji(int cp) {
        return cp > 0xFFFF || (cp >= 0x2600 && cp <= 0x27BF) || cp == 0xFE0F || cp == 0x200D;
    }
}

package com.message.ui.pinyin;

import java.util.Comparator;

/**
 * An implement of comparator used to check the compare result between two
 * English keywords.
 * 
 */
public class LanguageComparator_EN implements Comparator<String> {

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(String ostr1, String ostr2) {
        // Ignores case, so "abc" equals "ABC"; a null argument throws.
        return ostr1.compareToIgnoreCase(ostr2);
    }
}

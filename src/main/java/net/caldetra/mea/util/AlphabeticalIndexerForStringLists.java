/*
 * Maps the letters A to Z plus a trailing # to list positions, so a fast-scroll index can jump to
 * the first item starting with each letter. The constructor sizes the arrays from the 27-character
 * section string and marks every slot -1 as unset. It then runs initPositions, which records each
 * letter's first match and fills the gaps, so getPositionForSection only reads the finished array.
 */
package net.caldetra.mea.util;

import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.List;

public class AlphabeticalIndexerForStringLists implements SectionIndexer {

    private List<String> mListOfStringItems;
    /**
     * Must stay in the same order as mSections, since getSections hands out this array while
     * positions are looked up by a letter's index in mSections.
     */
    private String[] mSectionArray = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    private int mItemCount;
    private int[] mPositionsArray;
    private int mSectionCount;
    private boolean[] mAlreadyIncluded;

    public AlphabeticalIndexerForStringLists(List<String> listOfStringItems) {
        mListOfStringItems = listOfStringItems;
        mItemCount = mListOfStringItems.size();
        mSectionCount = mSections.length();
        mPositionsArray = new int[mSectionCount];
        mAlreadyIncluded = new boolean[mSectionCount];
        Arrays.fill(mPositionsArray, -1);
        Arrays.fill(mAlreadyIncluded, false);
        initPositions();
    }

    @Override
    public int getPositionForSection(int section) {
        // Expects a section index from 0 to 26; any other value throws
        // ArrayIndexOutOfBoundsException.
        return mPositionsArray[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return mSectionArray;
    }

    private void initPositions() {
        // the # section header at the end of the section list points to the first position of the list
        mAlreadyIncluded[mSectionCount - 1] = true;
        // Because the # slot is marked included here, items starting with # never change it from
        // 0.
        mPositionsArray[mSectionCount - 1] = 0;


        for (int IndexForStringItems = 0; IndexForStringItems < mItemCount; IndexForStringItems++) {


            // skip empty lines
            if (!mListOfStringItems.get(IndexForStringItems).trim().isEmpty()) {

                // Only the first non-blank character counts, upper-cased, so "  apple" maps to A;
                // characters outside A to Z and # give -1 from indexOf and are skipped.
                String firstLetterOfStringItem = mListOfStringItems.get(IndexForStringItems).trim().toUpperCase().substring(0, 1);

                // sets each sections first appearance in the List
                if (mSections.indexOf(firstLetterOfStringItem) != -1 && !mAlreadyIncluded[mSections.indexOf(firstLetterOfStringItem)]) {
                    mPositionsArray[mSections.indexOf(firstLetterOfStringItem)] = IndexForStringItems;
                    mAlreadyIncluded[mSections.indexOf(firstLetterOfStringItem)] = true;
                }

            }


        }


        // fill gaps with the preceding valid position
        int lastPosition = 0;
        // Letters with no items take the position of the nearest earlier letter that has one, and
        // leading letters stay 0: for "cat","dog" A, B and C give 0, D through Z give 1, and #
        // keeps 0.
        for (int IndexForPosition = 0; IndexForPosition < mPositionsArray.length; IndexForPosition++) {
            if (mPositionsArray[IndexForPosition] != -1) {
                lastPosition = mPositionsArray[IndexForPosition];
            }

            mPositionsArray[IndexForPosition] = lastPosition;

        }

    }

}

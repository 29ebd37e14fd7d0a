package net.caldetra.mea.util;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders lists for Html.fromHtml: "ul" items get a bullet, "ol" items a number, nested lists are
 * indented. Newer Android versions handle "ul"/"li" themselves and only pass "ol" here.
 */
public class HtmlTagHandler implements Html.TagHandler {

    /**
     * One entry per open list: 0 for "ul", otherwise the number of the next "ol" item.
     */
    private final Deque<Integer> mLists = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                mLists.push(tag.equalsIgnoreCase("ul") ? 0 : 1);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            startLine(output);
        } else if (tag.equalsIgnoreCase("li") && opening) {
            startLine(output);
            for (int i = 1; i < mLists.size(); i++) {
                output.append("\t");
            }
            int number = mLists.isEmpty() ? 0 : mLists.peek();
            if (number == 0) {
                output.append("\u2022 ");
            } else {
                output.append(number + ". ");
                mLists.pop();
                mLists.push(number + 1);
            }
        }
    }

    private void startLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}

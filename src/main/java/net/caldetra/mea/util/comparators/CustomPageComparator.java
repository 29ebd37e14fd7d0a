package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import org.json.JSONObject;

//Orders custom page elements by "page_element_sort"; elements without it keep their order
public class CustomPageComparator implements Comparator<JSONObject> {

    @Override
    public int compare(JSONObject _lhs, JSONObject _rhs) {
        int lhsSort = _lhs.optInt("page_element_sort", 0);
        int rhsSort = _rhs.optInt("page_element_sort", 0);
        return lhsSort < rhsSort ? -1 : lhsSort > rhsSort ? 1 : 0;
    }
}

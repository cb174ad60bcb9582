// Stands in for the Baidu search SDK (com.baidu.mapapi.search.MKSuggestionResult): the suggestions
// for a keyword.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKSuggestionResult {
    private final ArrayList<MKSuggestionInfo> mSuggestions;

    MKSuggestionResult(ArrayList<MKSuggestionInfo> suggestions) {
        mSuggestions = suggestions;
    }

    public ArrayList<MKSuggestionInfo> getAllSuggestion() {
        return mSuggestions;
    }
}

// Stand-in for Helpshift's SearchResult (not served here): a search result handed to the form's listener.
package com.helpshift.domain.model;

public class SearchResult {
}

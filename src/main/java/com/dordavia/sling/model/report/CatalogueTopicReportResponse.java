/*
 * Top of the report tree Gson builds. A catalogue holds CategoryTopicReportListItem entries, each
 * of those holds ProductTopicReportResponse entries, and each of those holds TopicsItem entries.
 */
package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped topic reports of a catalogue, grouped by category.
 */
public class CatalogueTopicReportResponse {

	@SerializedName(value = "catalogueId")
	private int catalogueId;

	/**
	 * This list has no initializer, so it is null when the key is absent.
	 */
	@SerializedName(value = "categoryTopicReportList")
	private List<CategoryTopicReportListItem> categoryTopicReportList;

	public int getCatalogueId() {
		return catalogueId;
	}

	public List<CategoryTopicReportListItem> getCategoryTopicReportList() {
		return categoryTopicReportList;
	}
}

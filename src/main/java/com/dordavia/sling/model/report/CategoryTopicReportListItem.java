/*
 * Middle level of the report tree, between the catalogue response and the per-product reports.
 */
package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped topic reports of one category, per product.
 */
public class CategoryTopicReportListItem {

	@SerializedName(value = "categoryId")
	private int categoryId;

	/**
	 * Unlike ProductTopicReportResponse.topics, this list has no default and is null when the key
	 * is missing.
	 */
	@SerializedName(value = "productTopicReportList")
	private List<ProductTopicReportResponse> productTopicReportList;

	public int getCategoryId() {
		return categoryId;
	}

	public List<ProductTopicReportResponse> getProductTopicReportList() {
		return productTopicReportList;
	}
}

/*
 * Per-product level of the report tree. It repeats the catalogue and category ids, so each entry
 * carries its full position without its parent.
 */
package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped topic reports of one product.
 */
public class ProductTopicReportResponse {

	@SerializedName(value = "catalogueId")
	private int catalogueId;

	@SerializedName(value = "categoryId")
	private int categoryId;

	@SerializedName(value = "productId")
	private int productId;

	/**
	 * Starts as an empty ArrayList, so a reply without topics yields an empty list instead of
	 * null.
	 */
	@SerializedName(value = "topics")
	private List<TopicsItem> topics = new ArrayList<>();

	public int getCatalogueId() {
		return catalogueId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getProductId() {
		return productId;
	}

	public List<TopicsItem> getTopics() {
		return topics;
	}
}

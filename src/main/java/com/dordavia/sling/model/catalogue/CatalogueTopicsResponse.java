/*
 * Gson fills both fields and nothing changes them afterwards; a reply without productChapterList
 * leaves that getter returning null, since the field has no initializer.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped topics of a catalogue, as chapters per product.
 */
public class CatalogueTopicsResponse {

	@SerializedName(value = "catalogueId")
	private int catalogueId;

	@SerializedName(value = "productChapterList")
	private List<ProductChapter> productChapterList;

	public int getCatalogueId() {
		return catalogueId;
	}

	public List<ProductChapter> getProductChapterList() {
		return productChapterList;
	}
}

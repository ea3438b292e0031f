/*
 * Gson fills this per product; the initializer leaves an empty list when chapters is missing, but
 * an explicit null in the JSON still sets the field to null.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.TrendCategory;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped chapters of one product with their trends.
 */
public class ProductChapter {

	@SerializedName(value = "productId")
	private int productId;

	@SerializedName(value = "chapters")
	private List<TrendCategory> chapters = new ArrayList<>();

	public int getProductId() {
		return productId;
	}

	public List<TrendCategory> getChapters() {
		return chapters;
	}
}

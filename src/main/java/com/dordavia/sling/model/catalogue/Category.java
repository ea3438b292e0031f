/*
 * No setters exist, so every field is set either by the five-argument constructor or by Gson from
 * JSON.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson-mapped category of a catalogue with its products, also a row of the category table. Rows
 * read back from the table carry no products.
 */
public class Category implements Serializable {

	@SerializedName(value = "categoryId")
	private int categoryId;

	@SerializedName(value = "categoryName")
	private String categoryName;

	@SerializedName(value = "categoryDescription")
	private String categoryDescription;

	@SerializedName(value = "catalogueId")
	private int catalogueId;

	@SerializedName(value = "sortKey")
	private int sortKey;

	/**
	 * Null unless Gson filled it, so callers must check before iterating; Java serialization of a
	 * Category also serializes these elements, which works because Product is Serializable.
	 */
	@SerializedName(value = "products")
	private List<Product> products;

	public Category(int categoryId, String categoryName, String categoryDescription, int catalogueId, int sortKey) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.categoryDescription = categoryDescription;
		this.catalogueId = catalogueId;
		this.sortKey = sortKey;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	/**
	 * Named getCatalogId while the field and JSON key say catalogue; it returns catalogueId.
	 */
	public int getCatalogId() {
		return catalogueId;
	}

	public int getSortKey() {
		return sortKey;
	}

	public List<Product> getProducts() {
		return products;
	}
}

/*
 * Catalogue chapter that Gson fills from chapterId, chapterName and sortKey and that appears in
 * lists as an Item; productId has no SerializedName and is set through the constructor or setter.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.Item;
import com.google.gson.annotations.SerializedName;

public class Chapter implements Item {
	@SerializedName(value = "chapterId")
	int chapterId;

	@SerializedName(value = "chapterName")
	String chapterName;

	@SerializedName(value = "sortKey")
	private int sortKey;

	int productId;

	/**
	 * Argument order is chapterId, productId, chapterName, sortKey, which differs from the field
	 * order.
	 */
	public Chapter(int chapterId, int productId, String chapterName, int sortKey) {
		this.chapterId = chapterId;
		this.chapterName = chapterName;
		this.productId = productId;
		this.sortKey = sortKey;
	}

	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int newChapterId) {
		this.chapterId = newChapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getSortKey() {
		return sortKey;
	}

	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public boolean isCategory() {
		return true;
	}
}

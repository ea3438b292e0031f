/*
 * Holds one product's display data, flags and status, set by Gson or by the thirteen-argument
 * constructor, with no setters. Getters turn the int flags into booleans and compare productStatus
 * with the enum's ordinals, so stored ints and enum order must agree.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped product of a category, also a row of the product table. The flags are ints where
 * only 1 counts as true; productStatus is the ordinal of ProductStatus.
 */
public class Product implements Serializable {

	/**
	 * Order is data: ACTIVE is ordinal 0 and COMINGSOON ordinal 1, so reordering or inserting
	 * constants changes what stored and received values mean.
	 */
	public enum ProductStatus {
		ACTIVE,
		COMINGSOON
	}

	@SerializedName(value = "productId")
	private int productId;

	@SerializedName(value = "productName")
	private String productName;

	@SerializedName(value = "productOverview")
	private String productOverview;

	@SerializedName(value = "imageURL")
	private String imageURL;

	@SerializedName(value = "thumbnailURL")
	private String thumbnailURL;

	@SerializedName(value = "logoURL")
	private String logoURL;

	@SerializedName(value = "isCertified")
	private int isCertified;

	@SerializedName(value = "isNew")
	private int isNew;

	@SerializedName(value = "isOneTapItem")
	private int isOneTapItem;

	/**
	 * Kept and serialized but has no getter in this class.
	 */
	@SerializedName(value = "categoryId")
	private int categoryId;

	@SerializedName(value = "productTopicCount")
	private int productTopicCount;

	@SerializedName(value = "sortKey")
	private int sortKey;

	/**
	 * Any value other than COMINGSOON's ordinal, including numbers with no constant, makes
	 * isComingSoon false.
	 */
	@SerializedName(value = "productStatus")
	private int productStatus;

	/**
	 * Arguments follow column order; the three flags and then categoryId, topic count, sort key
	 * and status are adjacent ints, so a swap compiles silently.
	 */
	public Product(int productId, String productName, String productOverview, String imageURL,
	               String thumbnailURL, String logoURL, int isCertified, int isNew, int isOneTapItem,
	               int categoryId, int productTopicCount, int sortKey, int productStatus) {
		this.productId = productId;
		this.productName = productName;
		this.productOverview = productOverview;
		this.imageURL = imageURL;
		this.thumbnailURL = thumbnailURL;
		this.logoURL = logoURL;
		this.isCertified = isCertified;
		this.isNew = isNew;
		this.isOneTapItem = isOneTapItem;
		this.categoryId = categoryId;
		this.productTopicCount = productTopicCount;
		this.sortKey = sortKey;
		this.productStatus = productStatus;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductOverview() {
		return productOverview;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public String getLogoURL() {
		return logoURL;
	}

	/**
	 * E.g. isCertified 1 gives true, while 0, 2 or -1 all give false.
	 */
	public boolean getIsCertified() {
		return isCertified == 1;
	}

	public boolean getIsNew() {
		return isNew == 1;
	}

	public boolean getIsOneTapItem() {
		return isOneTapItem == 1;
	}

	public int getProductTopicCount() {
		return productTopicCount;
	}

	public int getSortKey() {
		return sortKey;
	}

	public int getProductStatus() {
		return productStatus;
	}

	/**
	 * E.g. productStatus 1 equals COMINGSOON.ordinal() and gives true; 0, ACTIVE's ordinal, gives
	 * false.
	 */
	public boolean isComingSoon() {
		return productStatus == ProductStatus.COMINGSOON.ordinal();
	}
}

/*
 * Catalogue record that Gson fills by the JSON key in each SerializedName and that can also be
 * built from stored values through the constructor. Most flags arrive as ints, and the boolean
 * getters test for exactly 1, so 0, 2 or any other value reads as false. Categories and the
 * translation and meaning flags are not constructor parameters, so they stay null or 0 unless
 * deserialization or setCategories fills them.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Catalogue implements Serializable {

	@SerializedName(value = "catalogueId")
	private int catalogueId;

	@SerializedName(value = "catalogueName")
	private String catalogueName;

	@SerializedName(value = "catalogueDescription")
	private String catalogueDescription;

	@SerializedName(value = "isPremiumCatalogue")
	private int isPremiumCatalogue;

	@SerializedName(value = "isCoupon")
	private int isCoupon;

	/**
	 * Package-private and not set by the constructor; null until setCategories or deserialization
	 * provides a list.
	 */
	@SerializedName(value = "categories")
	List<Category> categories;

	@SerializedName(value = "imageURL")
	private String imageURL;

	@SerializedName(value = "thumbnailURL")
	private String thumbnailURL;

	@SerializedName(value = "logoURL")
	private String logoURL;

	@SerializedName(value = "categoryViewId")
	private int categoryViewId;

	@SerializedName(value = "isAllPaid")
	private int isAllPaid;

	@SerializedName(value = "isCatalogueSubscription")
	private int isCatalogueSubscription;

	@SerializedName(value = "sortKey")
	private int sortKey;

	@SerializedName(value = "translationEnabled")
	private int translationEnabled;

	@SerializedName(value = "meaningEnabled")
	private int meaningEnabled;

	@SerializedName(value = "isAutoBotDownload")
	private boolean isAutoBotDownload;

	/**
	 * Has no SerializedName, so Gson matches it by the field name itself; otherwise it comes from
	 * the constructor or setIsBotsFetchListRequired.
	 */
	private int isBotsFetchListRequired;

	@SerializedName(value = "unlockExpertBotCount")
	private int unlockExpertBotCount;

	public Catalogue(int catalogueId, String catalogueName, String catalogueDescription,
	                 int isPremiumCatalogue, int isCoupon, String imageURL, String thumbnailURL,
	                 String logoURL, int categoryViewId, int isAllPaid, int isCatalogueSubscription,
	                 int sortKey, boolean isAutoBotDownload, int isBotsFetchListRequired,
	                 int unlockExpertBotCount) {
		this.catalogueId = catalogueId;
		this.catalogueName = catalogueName;
		this.catalogueDescription = catalogueDescription;
		this.isPremiumCatalogue = isPremiumCatalogue;
		this.isCoupon = isCoupon;
		this.imageURL = imageURL;
		this.thumbnailURL = thumbnailURL;
		this.logoURL = logoURL;
		this.categoryViewId = categoryViewId;
		this.isAllPaid = isAllPaid;
		this.isCatalogueSubscription = isCatalogueSubscription;
		this.sortKey = sortKey;
		this.isAutoBotDownload = isAutoBotDownload;
		this.isBotsFetchListRequired = isBotsFetchListRequired;
		this.unlockExpertBotCount = unlockExpertBotCount;
	}

	public int getCatalogueId() {
		return catalogueId;
	}

	public void setCatalogueId(int catalogueId) {
		this.catalogueId = catalogueId;
	}

	public String getCatalogueName() {
		return catalogueName;
	}

	public void setCatalogueName(String catalogueName) {
		this.catalogueName = catalogueName;
	}

	public String getCatalogueDescription() {
		return catalogueDescription;
	}

	public void setCatalogueDescription(String catalogueDescription) {
		this.catalogueDescription = catalogueDescription;
	}

	/**
	 * Only a stored value of 1 counts as premium.
	 */
	public boolean isPremiumCatalogue() {
		return isPremiumCatalogue == 1;
	}

	public void setIsPremiumCatalogue(int isPremiumCatalogue) {
		this.isPremiumCatalogue = isPremiumCatalogue;
	}

	public int getIsCoupon() {
		return isCoupon;
	}

	public void setIsCoupon(int isCoupon) {
		this.isCoupon = isCoupon;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

	public String getLogoURL() {
		return logoURL;
	}

	public void setLogoURL(String logoURL) {
		this.logoURL = logoURL;
	}

	public int getCategoryViewId() {
		return categoryViewId;
	}

	public void setCategoryViewId(int categoryViewId) {
		this.categoryViewId = categoryViewId;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	/**
	 * Locked state is read from the coupon flag: isCoupon equal to 1 means locked, any other value
	 * unlocked.
	 */
	public boolean isCatalogueLocked() {
		return isCoupon == 1;
	}

	public boolean isAllPaid() {
		return isAllPaid == 1;
	}

	/**
	 * Stores true as 1 and false as 0, so isAllPaid reads the same value back.
	 */
	public void setIsAllPaid(boolean isAllPaid) {
		this.isAllPaid = isAllPaid ? 1 : 0;
	}

	/**
	 * Returns the raw int rather than a boolean, so callers make their own comparison.
	 */
	public int isCatalogueSubscription() {
		return isCatalogueSubscription;
	}

	public int getSortKey() {
		return sortKey;
	}

	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * Never set by the constructor, so a built-from-values catalogue reports false here and in
	 * isMeaningEnabled.
	 */
	public boolean isTranslationEnabled() {
		return translationEnabled == 1;
	}

	public boolean isMeaningEnabled() {
		return meaningEnabled == 1;
	}

	public boolean isAutoBotDownload() {
		return isAutoBotDownload;
	}

	public boolean isBotsFetchListRequired() {
		return isBotsFetchListRequired == 1;
	}

	public void setIsBotsFetchListRequired(int isBotsFetchListRequired) {
		this.isBotsFetchListRequired = isBotsFetchListRequired;
	}

	public int getUnlockExpertBotCount() {
		return unlockExpertBotCount;
	}

	public void setUnlockExpertBotCount(int unlockExpertBotCount) {
		this.unlockExpertBotCount = unlockExpertBotCount;
	}
}

package com.dordavia.sling.model.catalogue;

/**
 * A row of user_catalogue: whether a catalogue is locked for a user, where 0 means unlocked.
 */
public class UserCatalogue {
	private String userName;
	private int catalogueId;
	private int isCatalogueLocked;

	public UserCatalogue(String userName, int catalogueId, int isCatalogueLocked) {
		this.userName = userName;
		this.catalogueId = catalogueId;
		this.isCatalogueLocked = isCatalogueLocked;
	}

	public String getUserName() {
		return userName;
	}

	public int getCatalogueId() {
		return catalogueId;
	}

	public int getIsCatalogueLocked() {
		return isCatalogueLocked;
	}
}

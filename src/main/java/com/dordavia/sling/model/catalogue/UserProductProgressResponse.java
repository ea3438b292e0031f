/*
 * Holds the product progress list that Gson reads from the reply.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.UserProductProgress;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped list of the user's product progress.
 */
public class UserProductProgressResponse {

	/**
	 * The list starts empty, so a reply without this key leaves an empty list instead of null.
	 */
	@SerializedName(value = "userProductProgressResponse")
	private ArrayList<UserProductProgress> userProductProgressResponse = new ArrayList<>();

	public ArrayList<UserProductProgress> getUserProductProgressResponse() {
		return userProductProgressResponse;
	}
}

package com.dordavia.sling.model.catalogue;

/**
 * A row of product_plan_mapping: a plan offered for a product, available when isAvailable is 1.
 */
public class ProductPlanMapping {
	private int planId;
	private int productId;
	private int isAvailable;

	public ProductPlanMapping(int planId, int productId, int isAvailable) {
		this.planId = planId;
		this.productId = productId;
		this.isAvailable = isAvailable;
	}

	public int getPlanId() {
		return planId;
	}

	public int getProductId() {
		return productId;
	}

	public boolean isAvailable() {
		return isAvailable == 1;
	}
}

/*
 * Holds one catalogue category's id, name and catalogue id, copied from a Category, plus the
 * product view models listed under it. The two display flags are derived inside setProducts, so
 * both stay false until a product list is supplied through that setter.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;

public class CategoryViewModel {
     /**
      * -1 marks an id not yet taken from a Category; the constructor overwrites both this default
      * and the catalogue id default.
      */
     private int categoryId = -1;
     private String categoryName;
     private int catalogueId = -1;
     private ArrayList<ProductViewModel> products = new ArrayList<>();
     boolean isSeeAllEnabled;
     boolean hasProducts;


     public CategoryViewModel(Category category) {
          this.categoryId = category.getCategoryId();
          this.categoryName = category.getCategoryName();
          this.catalogueId = category.getCatalogId();
     }

     public int getCategoryId() {
          return categoryId;
     }

     public void setCategoryId(int categoryId) {
          this.categoryId = categoryId;
     }

     public String getCategoryName() {
          return categoryName;
     }

     public void setCategoryName(String categoryName) {
          this.categoryName = categoryName;
     }

     public ArrayList<ProductViewModel> getProducts() {
          return products;
     }

     public void setProducts(ArrayList<ProductViewModel> products) {
          this.products = products;
          // More than two products enables "see all": with 3 products the flag is true, with
          // exactly 2 it is false. A null list throws here, after the field has already been
          // assigned.
          setSeeAllEnabled(products.size() > 2);
          // Any non-empty list counts as having products, so an empty list clears the flag again.
          setHasProducts(products.size() > 0);
     }

     public int getProductSize() {
          return products.size();
     }

     public int getCatalogueId() {
          return catalogueId;
     }

     public void setCatalogueId(int catalogId) {
          this.catalogueId = catalogId;
     }

     public boolean isSeeAllEnabled() {
          return isSeeAllEnabled;
     }

     public void setSeeAllEnabled(boolean isSeeAllEnabled) {
          this.isSeeAllEnabled = isSeeAllEnabled;
     }

     public void setHasProducts(boolean hasProducts){
          this.hasProducts = hasProducts;
     }

     public boolean hasProducts(){
          return hasProducts;
     }
}

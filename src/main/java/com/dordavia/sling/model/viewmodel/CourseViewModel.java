/*
 * Describes one course card: name, image URL, product, category and catalogue ids, a status string
 * and a progress value. Progress and its progress-bar drawable are linked. setProgress stores the
 * value and then picks the matching drawable, while setProgressDrawableRes can override that
 * choice afterwards.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.expert.R;

public class CourseViewModel {
    private String name;
    private String imageUrl;
    private int progress = 0;
    /**
     * -1 means no drawable chosen yet. It stays -1 until setProgress or initProgressDrawable runs,
     * because the constructor calls neither.
     */
    private int progressDrawableRes = -1;
    private int productId;
    private int categoryId;
    private int catalogueId;
    private String status;

     public CourseViewModel(String productName, String imageUrl, int productId, int courseCategoryId, int catalogueId ) {
          this.name = productName;
          this.imageUrl = imageUrl;
          this.productId=productId;
          this.categoryId=courseCategoryId;
          this.catalogueId=catalogueId;
     }

     public int getProgress() {
          return progress;
     }

     public void setProgress(int progress) {
          this.progress = progress;
          // Runs after assigning progress so the drawable reflects the new value rather than the
          // old one.
          initProgressDrawable();
     }

     public String getName() {
          return name;
     }

     public void setName(String name) {
          this.name = name;
     }

     public String getImageUrl() {
          return imageUrl;
     }

     public void setImageUrl(String imageUrl) {
          this.imageUrl = imageUrl;
     }

     public int getProgressDrawableRes() {
          return progressDrawableRes;
     }

     public void setProgressDrawableRes(int progressDrawableRes) {
          this.progressDrawableRes = progressDrawableRes;
     }

     public int getProductId() {
          return productId;
     }

     public void setProductId(int productId) {
          this.productId = productId;
     }

     public int getCategoryId() {
          return categoryId;
     }

     public void setCategoryId(int categoryId) {
          this.categoryId = categoryId;
     }

     public int getCatalogueId() {
          return catalogueId;
     }

     public void setCatalogueId(int catalogId) {
          this.catalogueId = catalogId;
     }

     public String getStatus() {
          return status;
     }

     public void setStatus(String status) {
          this.status = status;
     }

     public void initProgressDrawable(){
          // Only exactly 100 selects the complete background; 99, or any value above 100, falls
          // back to the normal one.
          this.progressDrawableRes = progress == 100 ? R.drawable.course_progressbar_complete_selector_bg : R.drawable.course_progressbar_selector_bg;
     }
}

/*
 * Gathers the fields a product detail screen shows. Id, name, overview text, image URL and
 * certification flag come from a Product, and a progress value and topic count are fetched from
 * the CatalogueController singleton at construction. The final-report flag and progress text are
 * set only through their setters.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.model.catalogue.Product;

public class ProductInfoViewModel {

    public ProductInfoViewModel(Product product) {
        this.id = product.getProductId();
        this.name = product.getProductName();
        this.description = product.getProductOverview();
        this.mediaUrl = product.getImageURL();
        this.isCertified = product.getIsCertified();
        // getBotProgressCount takes no product argument, so this value is not looked up by this
        // product's id. It is stored as a float.
        this.courseProgress = CatalogueController.getInstance().getBotProgressCount();
        // Uses the id assigned at the top of the constructor, so that assignment must come first.
        this.totalTopicCount = CatalogueController.getInstance().getTrendCount(id);
    }

    private int id;
    private String name;
    private String description;
    private String mediaUrl;
    private boolean isCertified;
    /**
     * Stays false until setFinalReportToBeShown is called.
     */
    private boolean isFinalReportToBeShown;
    private float courseProgress;
    private String progressText;
    /**
     * The -1 default is always replaced by the controller's count in the constructor.
     */
    private int totalTopicCount = -1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public boolean isCertified() {
        return isCertified;
    }

    public void setCertified(boolean certified) {
        isCertified = certified;
    }

    public boolean isFinalReportToBeShown() {
        return isFinalReportToBeShown;
    }

    public void setFinalReportToBeShown(boolean finalReportToBeShown) {
        isFinalReportToBeShown = finalReportToBeShown;
    }

    public float getCourseProgress() {
        return courseProgress;
    }

    public void setCourseProgress(float courseProgress) {
        this.courseProgress = courseProgress;
    }

    public String getProgressText() {
        return progressText;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public int getTotalTopicCount() {
        return totalTopicCount;
    }

    public void setTotalTopicCount(int totalTopicCount) {
        this.totalTopicCount = totalTopicCount;
    }
}

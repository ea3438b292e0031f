/*
 * Holds the options for listing chats: sort direction, filters for unanswered, premium and
 * completed chats, an app id filter and a result limit. Callers either pass all six values to the
 * constructor or set them one at a time on the nested builder and then call build, which passes
 * them to the constructor. After construction the only value that can change is the limit, through
 * setNoLimit.
 */
package com.dordavia.sling.model.livechat;

public class ChatListQueryParams {

    private boolean isAscending;
    private boolean isFilterUnanswered;
    private boolean isFilterPremium;
    private boolean isCompleted;
    private int filterAppId;
    private int limit;

    /**
     * The order here matters: filterAppId and limit come before isCompleted, not in the order the
     * fields are declared.
     */
    public ChatListQueryParams(boolean isAscending, boolean isFilterUnanswered, boolean isFilterPremium, int filterAppId, int limit, boolean isCompleted) {
        this.isAscending = isAscending;
        this.isFilterUnanswered = isFilterUnanswered;
        this.isFilterPremium = isFilterPremium;
        this.filterAppId = filterAppId;
        this.limit = limit;
        this.isCompleted = isCompleted;
    }

    public boolean isAscending() {
        return isAscending;
    }

    public boolean isFilterUnanswered() {
        return isFilterUnanswered;
    }

    public boolean isFilterPremium() {
        return isFilterPremium;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Overwrites whatever limit the object was built with by 0; every other value stays fixed
     * after construction.
     */
    public void setNoLimit() {
        this.limit = 0;
    }

    public int getFilterAppId() {
        return filterAppId;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * A setter that is never called leaves its field at the Java default, so a bare build() gives
     * false for every flag, app id 0 and limit 0.
     */
    public static class ChatListQueryParamsBuilder {
        private int filterAppId;
        private boolean isAscending;
        private boolean isCompleted;
        private boolean isFilerUnanswered;
        private boolean isFilterPremium;
        private int limit;

        public ChatListQueryParamsBuilder setIsAscending(boolean ascending) {
            isAscending = ascending;
            return this;
        }

        public ChatListQueryParamsBuilder setIsFilerUnanswered(boolean filerUnanswered) {
            isFilerUnanswered = filerUnanswered;
            return this;
        }

        public ChatListQueryParamsBuilder setIsFilterPremium(boolean isFilterPremium) {
            this.isFilterPremium = isFilterPremium;
            return this;
        }

        public ChatListQueryParamsBuilder setFilterAppId(int filterAppId) {
            this.filterAppId = filterAppId;
            return this;
        }

        public ChatListQueryParamsBuilder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        public ChatListQueryParamsBuilder setCompleted(boolean completed) {
            isCompleted = completed;
            return this;
        }

        public ChatListQueryParams build() {
            // The arguments must follow the constructor's parameter order; swapping two values of
            // the same type would still compile but mix up the settings.
            return new ChatListQueryParams(isAscending, isFilerUnanswered, isFilterPremium, filterAppId, limit, isCompleted);
        }
    }
}

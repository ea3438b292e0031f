/*
 * Built in steps: a RatingBuilder starts with the session id and trend name, may receive a student
 * and a tutor rating, and build copies its fields into a new Rating. The private constructor makes
 * the builder the only way to create one. Rating has no getters, so its values are only read when
 * Gson writes the request.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body with the ratings a session got from its student and its tutor. Built only through
 * RatingBuilder.
 */
public class Rating {

    @SerializedName("sessionId")
    private long sessionId;

    @SerializedName("trendName")
    private String trendName;

    @SerializedName("ratingByStudent")
    private int ratingByStudent;

    @SerializedName("studentName")
    private String studentName;

    @SerializedName("ratingByTutor")
    private int ratingByTutor;

    @SerializedName("tutorName")
    private String tutorName;

    /**
     * The values are copied, so using the builder again after build does not change a Rating
     * already made, and one builder can make several.
     */
    private Rating(RatingBuilder builder) {
        this.sessionId = builder.sessionId;
        this.trendName = builder.trendName;
        this.ratingByStudent = builder.ratingByStudent;
        this.studentName = builder.studentName;
        this.ratingByTutor = builder.ratingByTutor;
        this.tutorName = builder.tutorName;
    }

    public static class RatingBuilder {
        private long sessionId;
        private String trendName;
        private int ratingByStudent;
        private String studentName;
        private int ratingByTutor;
        private String tutorName;

        public RatingBuilder(long sessionId, String trendName) {
            this.sessionId = sessionId;
            this.trendName = trendName;
        }

        /**
         * A side never set keeps rating 0 and a null name; for example, new RatingBuilder(42L,
         * "t").setRatingByStudent(5, "a").build() sends ratingByTutor 0 with no tutorName. Calling
         * this again overwrites the earlier pair.
         */
        public RatingBuilder setRatingByStudent(int ratingByStudent, String studentName) {
            this.ratingByStudent = ratingByStudent;
            this.studentName = studentName;
            return this;
        }

        /**
         * Returns the builder so the calls chain; the rating and the name are always set together.
         */
        public RatingBuilder setRatingByTutor(int ratingByTutor, String tutorName) {
            this.ratingByTutor = ratingByTutor;
            this.tutorName = tutorName;
            return this;
        }

        public Rating build() {
            return new Rating(this);
        }
    }
}

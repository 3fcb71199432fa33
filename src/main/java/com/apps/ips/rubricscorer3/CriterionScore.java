/*
 * Stores one criterion's comment and score; a new one starts with empty feedback and graded set to
 * false.
 */
package com.apps.ips.rubricscorer3;

//SCORE STORAGE
class CriterionScore {
    String criterion;
    String comment;
    double score;
    String feedback;
    boolean graded;

    CriterionScore(String criterion, String comment, double score) {
        this.criterion = criterion;
        this.comment = comment;
        this.score = score;
        this.feedback = "";
        this.graded = false;
    }


}

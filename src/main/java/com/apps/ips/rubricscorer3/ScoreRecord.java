/*
 * Holds a score under its key and label; a new one starts with an empty comment and a score of 0.
 */
package com.apps.ips.rubricscorer3;

//SCORE STORAGE
class ScoreRecord {
    String key;
    String label;
    String comment;
    double score;

    ScoreRecord(String scoreKey, String scoreLabel) {
        this.key = scoreKey;
        this.label = scoreLabel;
        this.comment = "";
        this.score = 0;
    }


}

/*
 * Holds one student's names, ids and per-criterion results as a plain data object with
 * package-level fields.
 */
package com.apps.ips.rubricscorer3;

import java.util.List;

/**
 * One student's scores on one rubric, as ReportGenerator.parseScores builds them. firstName and
 * lastName are the shown names, sortKey the student id that the id sort order uses, and studentId
 * the student's database key.
 */
class StudentScores {
    String firstName;
    String lastName;
    String sortKey;
    String studentId;
    String weaknesses;
    String strengths;
    // Checked cells per criterion row.
    List<List<Boolean>> selected;
    // One score per criterion row, -100 when unscored.
    List<Double> scoreValues;
    List<String> comments;
    String generalComments;

    /**
     * Sets only the names and sortKey; studentId and the score lists stay null until the builder
     * assigns them.
     */
    StudentScores(String firstName, String lastName, String id) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.sortKey = id;
    }
}

/*
 * Holds one student's id, first and last name and student number with free-text report fields; the
 * constructor sets the identity and starts every text field, displayName included, as an empty
 * string, never null.
 */
package com.apps.ips.rubricscorer3;

class GradeRecord {
    String id;
    String firstName;
    String lastName;
    String studentNumber;
    String strengths;
    String displayName;
    String improvements;
    String summary;
    String advice;
    String teacherNote;

    GradeRecord(String id,String firstName,  String lastName, String studentNumber) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.studentNumber = studentNumber;
        this.strengths = "";
        this.displayName = "";
        this.improvements = "";
        this.summary = "";
        this.advice = "";
        this.teacherNote = "";
    }
}

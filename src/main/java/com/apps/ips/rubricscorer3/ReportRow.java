package com.apps.ips.rubricscorer3;

class ReportRow {
    String firstName;
    String lastName;
    String school;
    String grade;
    String strengths;
    String weaknesses;
    String improvements;
    String summary;
    String advice;
    String teacherNote;

    /**
     * Only the four identity fields come from the caller; every text section starts as an empty
     * string, not null.
     */
    ReportRow(String firstName,String lastName, String school, String grade) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.school = school;
        this.grade = grade;
        this.strengths = "";
        this.weaknesses = "";
        this.improvements = "";
        this.summary = "";
        this.advice = "";
        this.teacherNote = "";
    }
}

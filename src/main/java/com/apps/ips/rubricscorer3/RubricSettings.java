/*
 * Holds one rubric's display, grading and PDF options with their defaults: total, average and
 * percent shown, letter grade hidden, sortOrder "last", aggregateMethod "mean", a pass threshold
 * of 50, high and low scores of 70 and 50, a precision of 2, and an empty grade scale.
 */
package com.apps.ips.rubricscorer3;

import java.util.ArrayList;
import java.util.List;

//RUBRIC SETTINGS CLASS
class RubricSettings {
    String name;
    boolean locked;
    String sortOrder;
    boolean showTotal;
    boolean showAverage, showLetterGrade, showPercent;
    String aggregateMethod;
    boolean useMinPercent;
    int passThreshold=50;
    boolean pdfColor = true;
    boolean pdfIncludePhoto = true;
    double highScore = 70;
    double lowScore = 50;
    String pdfHeader = "";
    List<NamedScore> gradeScale = new ArrayList<>();
    int precision;
    int classIndex, rubricIndex;

    int minItems, maxItems;
    int selectedIndex;
    String studentKey;
    boolean connected;


    RubricSettings(String rubricName) {
        this.name = rubricName;
        this.locked = false;
        this.sortOrder = "last";
        this.showTotal = true;
        this.showAverage = true;
        this.showLetterGrade = false;
        this.showPercent = true;
        this.aggregateMethod = "mean";
        this.useMinPercent = false;
        this.passThreshold = 50;
        this.pdfColor = true;
        this.pdfIncludePhoto = true;
        this.highScore = 70.0;
        this.lowScore = 50.0;
        this.pdfHeader = "";
        this.precision = 2;
        minItems=1;
        maxItems=1;
        // The three index fields start at -1, which lies outside any list position.
        classIndex=-1;
        rubricIndex=-1;
        selectedIndex=-1;
        studentKey="";
    }

}

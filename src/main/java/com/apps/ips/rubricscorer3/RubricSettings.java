package com.apps.ips.rubricscorer3;

import java.util.ArrayList;
import java.util.List;

//RUBRIC SETTINGS CLASS
class RubricSettings {
    /**
     * The constructor overwrites every field initialiser below, so a changed default has to be
     * made in the constructor.
     */
    String name;
    boolean locked;
    String scoreSource;
    boolean autoCalc;
    boolean visible, archived, enabled;
    String aggregateMethod;
    boolean required;
    int passThreshold=50;
    boolean showScores = true;
    boolean showComments = true;
    double highScore = 70;
    double lowScore = 50;
    String note = "";
    List<NamedScore> items = new ArrayList<>();
    int precision;
    int minIndex, maxIndex;

    int minItems, maxItems;
    int selectedIndex;
    String comment;
    boolean connected;


    RubricSettings(String rubricName) {
        this.name = rubricName;
        this.locked = false;
        this.scoreSource = "last";
        this.autoCalc = true;
        this.visible = true;
        this.archived = false;
        this.enabled = true;
        this.aggregateMethod = "mean";
        this.required = false;
        this.passThreshold = 50;
        this.showScores = true;
        this.showComments = true;
        this.highScore = 70.0;
        this.lowScore = 50.0;
        this.note = "";
        this.precision = 2;
        minItems=1;
        maxItems=1;
        // -1 in these indices means nothing is chosen yet.
        minIndex=-1;
        maxIndex=-1;
        selectedIndex=-1;
        comment="";
    }

}

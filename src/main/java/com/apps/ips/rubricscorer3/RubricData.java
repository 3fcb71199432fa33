package com.apps.ips.rubricscorer3;

import java.util.ArrayList;
import java.util.List;

/**
 * title is never set here and stays null.
 */
class RubricData {
    String title;
    List<String> criteria = new ArrayList<>();
    List<Integer> scores = new ArrayList<>();
    List<String> comments = new ArrayList<>();
    List<Double> levels = new ArrayList<>();
    List<Integer> headers = new ArrayList<>();
    List<List<String>> rows = new ArrayList<>();
    List<List<String>> weights = new ArrayList<>();
    List<List<String>> groups = new ArrayList<>();

    String name;
    boolean finalized;
    String date;
    boolean editable;
    boolean exported;
    String author;
    String description;
    /**
     * date, author and description start empty. A new rubric starts editable, not finalized and
     * not exported.
     */
    RubricData(String rubricName) {
        this.name = rubricName;
        this.finalized = false;
        this.editable = true;
        this.exported = false;
        this.date = "";
        this.author="";
        this.description="";
    }
}

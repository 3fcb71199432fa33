package com.apps.ips.rubricscorer3;

import java.util.ArrayList;
import java.util.List;

/**
 * key is never set here and stays null.
 */
class RubricData {
    String key;
    List<String> criteria = new ArrayList<>();
    List<Integer> scores = new ArrayList<>();
    List<String> comments = new ArrayList<>();
    List<Double> levels = new ArrayList<>();
    List<Integer> headers = new ArrayList<>();
    List<List<String>> rows = new ArrayList<>();
    List<List<String>> quickComments = new ArrayList<>();
    List<List<String>> phrases = new ArrayList<>();

    String name;
    boolean useWeighting;
    String date;
    boolean editable;
    boolean reverseOrder;
    String author;
    String description;
    /**
     * date, author and description start empty. A new rubric starts editable, without useWeighting and
     * without reverseOrder.
     */
    RubricData(String rubricName) {
        this.name = rubricName;
        this.useWeighting = false;
        this.editable = true;
        this.reverseOrder = false;
        this.date = "";
        this.author="";
        this.description="";
    }
}

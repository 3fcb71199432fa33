package com.apps.ips.rubricscorer3;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists are raw and untyped, so callers must agree on element types. title is never set here
 * and stays null.
 */
class RubricData {
    String title;
    List criteria = new ArrayList<>();
    List scores = new ArrayList<>();
    List comments = new ArrayList<>();
    List levels = new ArrayList<>();
    List headers = new ArrayList<>();
    List rows = new ArrayList<>();
    List weights = new ArrayList<>();
    List groups = new ArrayList<>();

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

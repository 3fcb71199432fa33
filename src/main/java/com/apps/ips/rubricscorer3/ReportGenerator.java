/*
 * Turns rubric definitions and one student's saved marks into a scored HTML report, and also
 * converts older locally stored score tables into a row,column pair format. parseRubric and
 * parseScores read comma-joined strings from DataSnapshot children into RubricData and
 * StudentScores. In those strings the first and last entries are placeholders, "*!" stands for a
 * comma inside a field, and "#!" separates lines that buildReportHtml splits apart.
 * buildReportHtml copies the student's scoreValues into an array and passes it to computeResults
 * for the score, percentage and points. It maps the percentage through getGradeLabel and renders
 * the table using getHtmlHead's styles and formatNumber. Grading and display settings are read
 * from globals.selection on every call, and normalizeStoredScores writes to SharedPreferences the
 * same pair format that parseScores decodes.
 */
package com.apps.ips.rubricscorer3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.google.common.io.BaseEncoding;
import com.google.firebase.database.DataSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ReportGenerator {

    // Variables
    SharedPreferences prefs;
    /**
     * Row count of the scratch table that normalizeStoredScores decodes old flags into; 200 flags
     * at 10 per row fill exactly these 20 rows, so a class whose row header list yields more than
     * 20 rows would index past the table.
     */
    int maxRows = 20;
    /**
     * Mode for the lazily opened UserDB preferences; private mode makes the file readable only by
     * this app.
     */
    int prefsMode = Context.MODE_PRIVATE;
    /**
     * Source of every grading and display setting read through selection: grade scale, pass
     * threshold, aggregation method, requirement flag, colour thresholds and tally flags.
     */
    GlobalVar globals = GlobalVar.getInstance();

    /**
     * Returns the label of the first gradeScale entry, in list order, whose score is at or below
     * gradePercent. With entries 90 A, 80 B, 70 C, a percentage of 85 skips A and returns B. An
     * empty scale or a percentage below every entry returns "N/A", and a null argument fails when
     * it is unboxed for the comparison.
     */
    public String getGradeLabel(Double gradePercent) {

        String gradeLabel = "N/A";

        // found keeps later, lower entries from overwriting the first match, so the scale must be
        // listed from highest to lowest score for the best reachable grade to win.
        boolean found = false;
        for (int i = 0; i < globals.selection.gradeScale.size(); i++) {
            double valueLabel = globals.selection.gradeScale.get(i).score;
            if (gradePercent>=valueLabel && found==false) {
                gradeLabel = globals.selection.gradeScale.get(i).label;
                found = true;
            }
        }

        return gradeLabel;
    }

    /**
     * Scores one student's rubric. rubric_scores holds one value per criterion on the level scale,
     * with -100 for unrated. When useWeighting is set, criteria are combined
     * by weight; otherwise they are combined by mean or by the power-law estimate, according to
     * aggregateMethod. When required is set, percentages start at passThreshold and use only the
     * range above it.
     */
    public double[] computeResults(RubricData RubricData, double[] rubric_scores) {

        // finalScore stays -100 only when nothing is rated; finalReported becomes the points
        // figure shown after the percentage in the tally.
        double finalScore=-100, finalReported=0;

        int num_criteria = RubricData.criteria.size();
        // The level count comes from the column titles, not from levels, which parseRubric always
        // fills with ten values; the top level used throughout is therefore levels[num_levels -
        // 1], not the last stored level.
        int num_levels = RubricData.comments.size();
        // Result slots: 0 is the score on the level scale, 1 the percentage, 2 the reported
        // points, 3 the top level and 4 the possible points.
        double[] results = new double[5];
        // Weights are summed only over rated criteria, so an unrated criterion's weight is shared
        // out among the rated ones instead of counting as a zero score.
        int total_weight = 0;
        // rubric_scores must hold at least one entry per criterion; -100 marks a criterion as
        // unrated and leaves it out of every sum.
        for(int i=0; i < num_criteria; i++) {
            if (rubric_scores[i]!=-100) {
                total_weight = total_weight + RubricData.scores.get(i);
            }
        }
        // Weighted percentage starts at the pass threshold
        double finalPercentage = globals.selection.passThreshold;
        // The share of the percentage that scoring above the lowest level can add when the rubric
        // is required: a threshold of 60 leaves 40.
        int free_percent = 100-globals.selection.passThreshold;
        // The span from the lowest to the top level, for example 3 for levels 1..4; the weighted
        // formula divides by it to place each score within that span.
        double level_range = RubricData.levels.get(num_levels - 1) - RubricData.levels.get(0);

        // Sums over rated criteria only: max_score and min_score are what those criteria would
        // total at the top and lowest level, and total_score is what they actually total.
        double max_score = 0;
        double min_score = 0;
        double total_score = 0;
        double cur_percentage = 0;
        int num_ratings = 0;
        for (int i = 0; i < num_criteria; i++) {
            if (rubric_scores[i]!=-100){
                total_score += rubric_scores[i];
                num_ratings++;
                max_score += RubricData.levels.get(num_levels - 1);
                min_score += RubricData.levels.get(0);
                if (RubricData.useWeighting==true){
                    // Zero-weight criteria add nothing to either weighted sum, though they still
                    // count in max_score, min_score and total_score above.
                    if(RubricData.scores.get(i)!=0){
                        // Plain weighted percentage of the top level: with levels 1..4 and weights
                        // 60 and 40 scored 4 and 2, this adds 4 × 60 × 100 / 100 / 4 = 60 and 2 ×
                        // 40 × 100 / 100 / 4 = 20, giving 80.
                        cur_percentage += rubric_scores[i] * RubricData.scores.get(i) * 100 / total_weight / RubricData.levels.get(num_levels - 1);
                        // Reduces to (score - lowest level) / level_range × weight × free_percent
                        // / total_weight. With threshold 50, levels 1..4 and weights 60 and 40
                        // scored 4 and 2, this gives 50 + 30 + 6.67 = 86.67.
                        finalPercentage += ((rubric_scores[i]) - RubricData.levels.get(0)) / RubricData.levels.get(num_levels - 1)
                                / (level_range / (RubricData.levels.get(num_levels - 1)))
                                *(RubricData.scores.get(i) * free_percent / (double) total_weight);
                    }
                }
            }
        }

        // Input for the power-law fit: x is each rated criterion's position among the rated ones
        // (1, 2, 3...) and y is its score, so unrated criteria close up instead of leaving gaps.
        List<Double> x = new ArrayList<Double>();
        List<Double> y = new ArrayList<Double>();
        int num = 0;
        for (int i = 0; i < num_criteria; i++) {
            if (rubric_scores[i]!=-100) {
                num++;
                x.add((double) (num));
                // A zero score becomes 0.001 because the fit takes logarithms, and ln 0 is
                // negative infinity.
                if (rubric_scores[i]==0) {
                    y.add(0.001);
                } else {
                    y.add(rubric_scores[i]);
                }
            }
        }
        // Least-squares fit of ln y = a ln x + ln b, the straight line through the points on
        // log-log axes.
        double mean_x = 0, mean_y = 0;
        for (int i = 0; i < num; i++) {
            mean_x += Math.log(x.get(i));
            mean_y += Math.log(y.get(i));
        }
        mean_x = mean_x / num;
        mean_y = mean_y / num;
        double sum_xy = 0, sum_xx = 0;
        for (int i=0; i<num; i++) {
            sum_xx += (Math.log(x.get(i)) - mean_x) *(Math.log(x.get(i)) - mean_x);
            sum_xy += (Math.log(x.get(i)) - mean_x) *(Math.log(y.get(i)) - mean_y);
        }
        // a is the fitted slope and b the scale factor. For scores 2 then 4, ln x is 0 and 0.693
        // and ln y is 0.693 and 1.386, which gives a = 1 and b = e^0.693 = 2.
        double a = sum_xy / sum_xx;
        double b = Math.pow(Math.E, (mean_y - a * mean_x));

        // -100 marks that no estimate exists; it stays so only when nothing is rated.
        double estimatedScore = -100;
        if (num>1) {
            // Evaluates the fit at the last rated position, so the estimate follows the trend
            // toward later criteria: scores 2 then 4 give 2 × 2^1 = 4, where the mean would be 3.
            estimatedScore = b * Math.pow(num, a);
            // Capped at the top level, since a rising trend can project past it.
            if (estimatedScore > RubricData.levels.get(num_levels - 1)) {
                estimatedScore = RubricData.levels.get(num_levels - 1);
            }
        } else if (num==1) {
            estimatedScore = y.get(0);
        }

        // num_ratings always equals num: both count the criteria whose score is not -100.
        if (num_ratings > 0){

            // Rubric is required
            if (globals.selection.useMinPercent==true){

                // Rubric uses weighting
                if (RubricData.useWeighting==true){

                    // Converts the weighted percentage back to the level scale: 80% of top level 4
                    // is 3.2.
                    finalScore = cur_percentage * RubricData.levels.get(num_levels - 1) / 100;
                    // Resets the percentage to the pass threshold when the total does not rise
                    // above the all-lowest total, whatever the weighted sum added.
                    if (total_score<=min_score) {
                        finalPercentage = globals.selection.passThreshold;
                    }

                    // An empty description means no point total is set, so points are the
                    // percentage of max_score, which is the top level times the number of rated
                    // criteria. Otherwise description holds the total points and must parse as a
                    // number, or parseDouble throws. For example, 80% with two rated criteria on
                    // levels 1..4 gives 6.4, and with 50 total points it gives 40.
                    if(RubricData.description.equals("")){
                        finalReported = cur_percentage * max_score / 100;
                    } else {
                        finalReported = cur_percentage * Double.parseDouble(RubricData.description) / 100;
                    }

                    // Rubric does not use weighting
                } else {

                    // Any aggregateMethod other than "mean" uses the power-law estimate.
                    if (globals.selection.aggregateMethod.equals("mean")) {
                        finalScore = total_score / num_ratings;
                    } else {
                        finalScore = estimatedScore;
                    }

                    // Rescales the total from the lowest-to-top range onto the pass threshold..100
                    // range. With threshold 50, levels 1..4 and scores 4 and 2, the total is 6,
                    // min 2 and max 8, so the percentage is 50 + 4/6 × 50 = 83.33.
                    if (total_score <= min_score) {
                        finalPercentage = globals.selection.passThreshold;
                    } else if (globals.selection.aggregateMethod.equals("mean")) {
                        finalPercentage = globals.selection.passThreshold + (total_score - min_score) / (max_score - min_score) * (100 - globals.selection.passThreshold);
                    } else {
                        // For the estimate, estimatedScore × num stands in for the total, as if
                        // every rated criterion had scored the estimate.
                        finalPercentage = globals.selection.passThreshold + (estimatedScore * num - min_score) / (max_score - min_score) * (100 - globals.selection.passThreshold);
                    }

                    // Points are the raw total, or the total scaled to the rubric's total points:
                    // 6 of 8 with 50 total points gives 37.5.
                    if(RubricData.description.equals("")){
                        finalReported = total_score;
                    } else {
                        finalReported = total_score * Double.parseDouble(RubricData.description) / max_score;
                    }
                }

            // Rubric is not required
            } else {

                // Rubric uses weighting
                if (RubricData.useWeighting == true) {

                    // Without the requirement, the plain weighted percentage is used unchanged, so
                    // an all-lowest rubric can fall below any threshold.
                    finalScore = cur_percentage * RubricData.levels.get(num_levels - 1) / 100;
                    finalPercentage = (cur_percentage);

                    if (RubricData.description.equals("")) {
                        finalReported = cur_percentage * max_score / 100;
                    } else {
                        finalReported = (cur_percentage) * Double.parseDouble(RubricData.description) / 100;
                    }

                    // Rubric does not use weighting
                } else {

                    // Mean: scores 4 and 2 on top level 4 give 100 × 6 / 8 = 75%. The estimate
                    // branch treats estimatedScore × num as the total, so scores 2 then 4 give 100
                    // × 8 / 8 = 100%.
                    if (globals.selection.aggregateMethod.equals("mean")) {
                        finalScore = total_score / num_ratings;
                        finalPercentage = 100 * total_score / max_score;
                    } else {
                        finalScore = estimatedScore;
                        finalPercentage = estimatedScore * num * 100 / max_score;
                    }

                    // Here the scaled points come from the percentage rather than from the total,
                    // so in the estimate branch they follow the estimate; 75% of 50 total points
                    // is 37.5.
                    if (RubricData.description.equals("")) {
                        finalReported = total_score;
                    } else {
                        finalReported = finalPercentage * Double.parseDouble(RubricData.description) / 100;
                    }
                }
            }
            // Slot 0 is the score that buildReportHtml shows over slot 3 when showAverage is set,
            // and slot 2 is shown over slot 4 when showTotal is set.
            results[0] = finalScore;
            results[1] = finalPercentage;
            results[2] = finalReported;
            results[3] = RubricData.levels.get(num_levels - 1);
            // Possible points are the rubric's total points when set, else max_score over the
            // rated criteria only.
            if (RubricData.description.equals("")) {
                results[4] = max_score;
            } else {
                results[4] = Double.parseDouble(RubricData.description);
            }
        } else {
            // Without ratings only slot 0 is set; the other slots stay 0, and callers test slot 0
            // for -100.
            results[0] = -100;
        }
        return results;
    }

    /**
     * Rewrites every locally stored score table for classes 0 to 19 from the older flag list,
     * where entry i is "t" when cell (i / 10, i % 10) is selected, into a " ,row,col,row,col, "
     * pair list. Stored lists are comma-joined with a placeholder at each end, hence the length -
     * 2 counts. Data already in pairs contains no "t", so converting it a second time writes an
     * empty list.
     */
    public void normalizeStoredScores(Context context){

        // Width of the old flag layout: 10 flags per row.
        final int archiveMaxColumns = 10;

        /** Check if SharedPreferences is initialized */
        if (prefs==null) {
            // Opened on the first call and kept in the field for later calls.
            prefs = context.getSharedPreferences("UserDB", prefsMode);
        }
        // All edits go into this one editor and are saved only by the commit at the end, so an
        // exception that escapes earlier leaves every stored table unchanged.
        final SharedPreferences.Editor editPrefs = prefs.edit();

        for (int r=0; r<20; r++) {

            String temp;

            /** Check if this class exists */
            if (prefs.contains("classStudentNames" + r)) {

                temp = prefs.getString("classStudentNames" + r, " , ");
                String classData[] = temp.split(",");
                // Each student takes three entries; only whole groups of three are visited below.
                int numStudents = classData.length - 2;

                /** Check if rubric list exists */
                if (prefs.contains("rubricNames" + r)) {

                    temp = prefs.getString("rubricNames" + r, " ,Rubric 1, ");
                    String rubricData[] = temp.split(",");
                    int numRubrics = rubricData.length - 2;

                    /** Loop through rubrics */
                    for (int rub = 0; rub < numRubrics; rub++) {

                        String columnTitlesList[], rowTitlesList[];
                        // Column and row headers are stored per class, so every rubric in the
                        // class gets the same counts; these bound which decoded cells are kept.
                        temp = prefs.getString("columnHeaders" + r, " ,,, ");
                        columnTitlesList = temp.split(",");
                        temp = prefs.getString("rowHeaders" + r, " ,,, ");
                        rowTitlesList = temp.split(",");

                        int numCols, numRows;
                        numCols = columnTitlesList.length - 2;
                        numRows = rowTitlesList.length - 2;

                        /** Loop through students */
                        for (int s = 0; s < numStudents/3; s++) {

                            // The student's three fields are joined with no separator to form the
                            // student's part of the score key.
                            String classStudentName = classData[3*s+1] + classData[3*s+2] + classData[3*s+3];

                            /** Check if this student has rubric scores saved if yes then normalize score table by converting to booleans */
                            if (prefs.contains("score" + (r * 100 + rub) + classStudentName)) {

                                // A fresh all-false table for each student, so flags from one
                                // student never carry into the next.
                                boolean tempArray[][] = new boolean[maxRows][archiveMaxColumns];
                                for (int txtRow = 0; txtRow < maxRows; txtRow++) {
                                    for (int txtCol = 0; txtCol < archiveMaxColumns; txtCol++) {
                                        tempArray[txtRow][txtCol] = false;
                                    }
                                }

                                temp = prefs.getString("score" + (r * 100 + rub) + classStudentName, " , ");
                                String originalScores[] = temp.split(",");
                                // Reads at most 200 flags, offset by one for the leading
                                // placeholder; a shorter list leaves the remaining cells false.
                                // For example, flag 23 maps to row 2, column 3.
                                for (int i = 0; i < 200; i++) {
                                    if (originalScores.length>i+1) {
                                        if (originalScores[i + 1].equals("t")) {
                                            tempArray[i / archiveMaxColumns][i % archiveMaxColumns] = true;
                                        } else {
                                            tempArray[i / archiveMaxColumns][i % archiveMaxColumns] = false;
                                        }
                                    }
                                }
                                // Writes the selected cells as row,col pairs between the
                                // placeholders, for example " ,0,2,1,3, " for cells (0,2) and
                                // (1,3), which is the form parseScores decodes. More than 10
                                // columns would index past the table.
                                temp = " ,";
                                for (int u = 0; u < numRows; u++) {
                                    for (int k=0; k<numCols; k++) {
                                        if (tempArray[u][k]==true) {
                                            temp=temp+u+","+k+",";
                                        }
                                    }
                                }
                                temp=temp+" ";
                                editPrefs.putString("score" + (r * 100 + rub) + classStudentName, temp);

                            }
                        }
                    }

                }

            }

        }
        // commit writes synchronously, so every converted class is on disk when the method
        // returns.
        editPrefs.commit();

    }

    /**
     * Builds RubricData from a rubric snapshot. Several fields come from differently named keys:
     * author from description, editable from useComments and description from totalPoints.
     * Missing keys get defaults: two blank
     * criteria and two blank columns, weight 50 each, and levels 1 to 10.
     */
    public RubricData parseRubric(String selectedClass, String selectedRubric, DataSnapshot rubricSnapshot) {

        String tempString;
        String tempRow[], tempCol[];

        // Create RubricData object and define its class
        RubricData RubricData = new RubricData(selectedClass);

        // Build RubricData key
        RubricData.key = selectedRubric;

        // Extract description
        if (rubricSnapshot.hasChild("description")) {
            RubricData.author = rubricSnapshot.child("description").getValue().toString();
        }

        // Extract comment setting
        if (rubricSnapshot.hasChild("useComments")) {
            // Boolean.valueOf gives true only for "true", ignoring case, so any other stored text
            // reads as false.
            RubricData.editable = Boolean.valueOf(rubricSnapshot.child("useComments").getValue().toString());
        }

        if (rubricSnapshot.hasChild("reverseOrder")) {
            RubricData.reverseOrder = Boolean.valueOf(rubricSnapshot.child("reverseOrder").getValue().toString());
        }

        if (rubricSnapshot.hasChild("useWeighting")) {
            RubricData.useWeighting = Boolean.valueOf(rubricSnapshot.child("useWeighting").getValue().toString());
        }

        if (rubricSnapshot.hasChild("totalPoints")) {
            RubricData.description = rubricSnapshot.child("totalPoints").getValue().toString();
        }

        // Extract row titles
        if (rubricSnapshot.hasChild("rowTitles")) {
            tempString = rubricSnapshot.child("rowTitles").getValue().toString();
            // Entries 1 through length-2 are the titles, since the first and last are
            // placeholders; "*!" restores commas that were escaped inside a title.
            tempRow = tempString.split(",");
            for (int n = 0; n < tempRow.length - 2; n++) {
                RubricData.criteria.add(tempRow[n + 1].replace("*!", ","));
            }
        } else {
            RubricData.criteria.add("");
            RubricData.criteria.add("");
        }

        // Extract row scores
        if (rubricSnapshot.hasChild("rowWeighting")) {
            tempString = rubricSnapshot.child("rowWeighting").getValue().toString();
            tempRow = tempString.split(",");
            for (int n = 0; n < tempRow.length - 2; n++) {
                // Each weight must be an integer string, or parseInt throws.
                int temp = Integer.parseInt(tempRow[n + 1]);
                RubricData.scores.add(temp);
            }
        } else {
            // The default weight of 50 per criterion gives every criterion an equal share in the
            // weighted formulas.
            for (int n = 0; n < RubricData.criteria.size(); n++) {
                RubricData.scores.add(50);
            }
        }

        // Extract column titles
        if (rubricSnapshot.hasChild("columnTitles")) {
            tempString = rubricSnapshot.child("columnTitles").getValue().toString();
            tempCol = tempString.split(",");
            for (int n = 0; n < tempCol.length - 2; n++) {
                RubricData.comments.add(tempCol[n + 1].replace("*!", ","));
            }
        } else {
            RubricData.comments.add("");
            RubricData.comments.add("");
        }

        // Extract column levels
        if (rubricSnapshot.hasChild("columnPoints")) {
            tempString = rubricSnapshot.child("columnPoints").getValue().toString();
            tempCol = tempString.split(",");
            // Exactly ten levels are read, whatever the column count, so the stored list needs at
            // least eleven split entries; parseDouble throws on non-numeric text.
            for (int n = 0; n < 10; n++) {
                double temp = Double.parseDouble(tempCol[n + 1]);
                RubricData.levels.add(temp);
            }
        } else {
            for (int n = 0; n < 10; n++) {
                // Default levels are 1 to 10, so a two-column default rubric has a top level of 2.
                RubricData.levels.add(n + 1d);
            }
        }

        // Extract cell titles
        if (rubricSnapshot.hasChild("cellTitles")) {
            tempString = rubricSnapshot.child("cellTitles").getValue().toString();
            tempCol = tempString.split(",");
            int num_columns = RubricData.comments.size();
            for (int n = 0; n < RubricData.criteria.size(); n++) {
                List<String> tempList = new ArrayList<>();
                for (int k = 0; k < RubricData.comments.size(); k++) {
                    // Cells are stored row by row after the placeholder: with 4 columns, cell (row
                    // 2, column 1) is entry 2 × 4 + 1 + 1 = 10.
                    tempList.add(tempCol[n * num_columns + k + 1].replace("*!", ","));
                }
                RubricData.rows.add(tempList);
            }
        } else {
            // Each row gets its own list of two blank cells.
            for (int n = 0; n < RubricData.criteria.size(); n++) {
                RubricData.rows.add(new ArrayList<>(Arrays.asList("", "")));
            }
        }

        // Extract quick comments
        if (rubricSnapshot.hasChild("quickComments")) {
            tempString = rubricSnapshot.child("quickComments").getValue().toString();
            tempCol = tempString.split(",");
            // Ten entries per criterion: the first five go to quickComments and the next five to phrases.
            // A trailing partial group is dropped by the integer division.
            int count = (tempCol.length - 2) / 10;
            for (int n = 0; n < count; n++) {
                List<String> tempList = new ArrayList<>();
                for (int k = 0; k < 5; k++) {
                    tempList.add(tempCol[n * 10 + k + 1].replace("*!", ","));
                }
                RubricData.quickComments.add(tempList);
                tempList = new ArrayList<>();
                for (int k = 0; k < 5; k++) {
                    // Offset +6 starts the second five of each group of ten, one past the leading
                    // placeholder.
                    tempList.add(tempCol[n * 10 + k + 6].replace("*!", ","));
                }
                RubricData.phrases.add(tempList);
            }
        } else {
            // Each criterion gets its own lists of five blanks for quickComments and for phrases.
            for (int n = 0; n < RubricData.criteria.size(); n++) {
                RubricData.quickComments.add(new ArrayList<>(Arrays.asList("", "", "", "", "")));
                RubricData.phrases.add(new ArrayList<>(Arrays.asList("", "", "", "", "")));
            }
        }

        // Define header & table colors
        int color_min = Color.rgb(221, 8, 40);
        int color_65 = Color.rgb(232, 52, 14);
        int color_35 = Color.rgb(232, 127, 107);
        int color_40 = Color.rgb(207, 102, 22);
        int color_45 = Color.rgb(232, 133, 35);
        int color_50 = Color.rgb(232, 181, 44);
        int color_55 = Color.rgb(232, 219, 71);
        int color_60 = Color.rgb(150, 202, 41);
        int color_70 = Color.rgb(0, 188, 106);
        int color_max = Color.rgb(0, 144, 81);

        // Colours run from red for the lowest level to green for the highest. Each column count
        // from 2 to 9 picks that many colours, and any other count, including 10, gets all ten.
        // buildReportHtml makes the same choice from its own table.
        if (RubricData.comments.size()==2) {
            RubricData.headers.add(color_55);
            RubricData.headers.add(color_max);
        } else if (RubricData.comments.size()==3){
            RubricData.headers.add(color_min);
            RubricData.headers.add(color_50);
            RubricData.headers.add(color_max);
        } else if (RubricData.comments.size()==4) {
            RubricData.headers.add(color_35);
            RubricData.headers.add(color_45);
            RubricData.headers.add(color_60);
            RubricData.headers.add(color_max);
        } else if (RubricData.comments.size()==5) {
            RubricData.headers.add(color_65);
            RubricData.headers.add(color_40);
            RubricData.headers.add(color_50);
            RubricData.headers.add(color_60);
            RubricData.headers.add(color_70);
        } else if (RubricData.comments.size()==6) {
            RubricData.headers.add(color_min);
            RubricData.headers.add(color_35);
            RubricData.headers.add(color_40);
            RubricData.headers.add(color_55);
            RubricData.headers.add(color_70);
            RubricData.headers.add(color_max);
        } else if (RubricData.comments.size()==7) {
            RubricData.headers.add(color_min);
            RubricData.headers.add(color_35);
            RubricData.headers.add(color_40);
            RubricData.headers.add(color_50);
            RubricData.headers.add(color_55);
            RubricData.headers.add(color_70);
            RubricData.headers.add(color_max);
        } else if (RubricData.comments.size()==8) {
            RubricData.headers.add(color_65);
            RubricData.headers.add(color_35);
            RubricData.headers.add(color_45);
            RubricData.headers.add(color_50);
            RubricData.headers.add(color_55);
            RubricData.headers.add(color_60);
            RubricData.headers.add(color_70);
            RubricData.headers.add(color_max);
        } else if (RubricData.comments.size()==9) {
            RubricData.headers.add(color_65);
            RubricData.headers.add(color_35);
            RubricData.headers.add(color_40);
            RubricData.headers.add(color_45);
            RubricData.headers.add(color_50);
            RubricData.headers.add(color_55);
            RubricData.headers.add(color_60);
            RubricData.headers.add(color_70);
            RubricData.headers.add(color_max);
        } else {
            RubricData.headers.add(color_min);
            RubricData.headers.add(color_65);
            RubricData.headers.add(color_35);
            RubricData.headers.add(color_40);
            RubricData.headers.add(color_45);
            RubricData.headers.add(color_50);
            RubricData.headers.add(color_55);
            RubricData.headers.add(color_60);
            RubricData.headers.add(color_70);
            RubricData.headers.add(color_max);
        }

        return RubricData;

    }

    /**
     * Builds one student's saved state for a rubric of numRows criteria and numCols levels:
     * selected cells, a score per row (-100 when unrated) and a comment per row. Each missing
     * child falls back to those defaults, so the lists always match the given dimensions.
     */
    public StudentScores parseScores(String firstName, String lastName, String id, int numRows, int numCols, DataSnapshot rubricSnapshot) {

        /** Generate default values */
        List<List<Boolean>> tempSelected = new ArrayList<>();
        for (int i = 0; i < numRows; i++) {
            List<Boolean> tempArray = new ArrayList<Boolean>();
            for (int j = 0; j < numCols; j++) {
                tempArray.add(false);
            }
            tempSelected.add(tempArray);
        }
        List<Double> tempScoreValues = new ArrayList<>();
        for (int i = 0; i < numRows; i++) {
            tempScoreValues.add(-100d);
        }
        List<String> tempComments = new ArrayList<>();
        for (int i = 0; i < numRows; i++) {
            tempComments.add("");
        }

        StudentScores tempStudentScores = new StudentScores(firstName, lastName, id);

        // Process existing scores
        if (rubricSnapshot.hasChild("score")) {

            /** Generate default values */
            List<List<Boolean>> selectedTemp = new ArrayList<>();
            for (int i = 0; i < numRows; i++) {
                List<Boolean> booleanTemp = new ArrayList<Boolean>();
                for (int j = 0; j < numCols; j++) {
                    booleanTemp.add(false);
                }
                selectedTemp.add(booleanTemp);
            }

            String temp = rubricSnapshot.child("score").getValue().toString();
            String tempArray2[] = temp.split(",");
            // Reads pairs of row and column after the leading placeholder: " ,0,2,1,3, " selects
            // (0,2) and (1,3). Pairs outside the table are dropped, so a rubric that has shrunk
            // still loads; a non-integer entry makes parseInt throw.
            for (int i = 0; i < (tempArray2.length - 2) / 2; i++) {
                int row = Integer.parseInt(tempArray2[i * 2 + 1]);
                int column = Integer.parseInt(tempArray2[i * 2 + 2]);
                if (row < numRows && column < numCols) {
                    selectedTemp.get(row).set(column, true);
                }
            }
            tempStudentScores.selected = selectedTemp;


        } else {
            tempStudentScores.selected = tempSelected;
        }

        // Process existing score values
        if (rubricSnapshot.hasChild("scoreValues")) {

            List<Double> values = new ArrayList<>();
            for (int i = 0; i < numRows; i++) {
                values.add(-100d);
            }

            String temp = rubricSnapshot.child("scoreValues").getValue().toString();
            String tempArray2[] = temp.split(",");
            for (int i = 0; i < numRows; i++) {
                // An entry counts only when a later element, the trailing placeholder, follows it:
                // " ,3,2, " splits into four parts and fills rows 0 and 1 with 3 and 2, leaving
                // row 2 at -100.
                if (tempArray2.length>i+2) {
                    values.set(i, Double.parseDouble(tempArray2[i + 1]));
                }
            }
            tempStudentScores.scoreValues = values;

        } else {
            tempStudentScores.scoreValues = tempScoreValues;
        }

        // Process existing comments
        if (rubricSnapshot.hasChild("comments")) {

            List<String> comments = new ArrayList<>();

            String tempString = rubricSnapshot.child("comments").getValue().toString();
            String tempArray2[] = tempString.split(",");
            // Comments follow the same placeholder rule and are kept raw with their "*!" and "#!"
            // markers, which buildReportHtml decodes when rendering.
            for (int i=0; i<numRows; i++) {
                if (tempArray2.length>i+2) {
                    comments.add(tempArray2[i+1]);
                } else {
                    comments.add("");
                }
            }

            tempStudentScores.comments = comments;

        } else {
            tempStudentScores.comments = tempComments;
        }

        // Process general comments
        if (rubricSnapshot.hasChild("generalComments")) {
            tempStudentScores.generalComments = rubricSnapshot.child("generalComments").getValue().toString();
        } else {
            tempStudentScores.generalComments = "";
        }
        return tempStudentScores;

    }

    public String formatNumber(double value) {

        // Only the decimal separator of the default locale is checked: locales using "." get
        // 1,234.5, and every other locale gets 1.234,5.
        String separator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "";
        DecimalFormatSymbols symbols=new DecimalFormatSymbols();
        if (separator.equals(".")) {
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(',');
        } else {
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');
        }
        DecimalFormat format = new DecimalFormat("###,###.###", symbols);
        // Shows at most two decimals, rounded half up, with no trailing zeros, so 3.0 prints as 3
        // and 2.345 as 2.35.
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);
        return format.format(value);

    }

    private static String escapeHtml(String text) {
        // htmlEncode escapes markup characters such as <, > and &; null becomes an empty string,
        // so optional fields can be passed straight in.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    public String getHtmlHead() {

        // roundAll, roundBothLeft and roundBothRight are the classes that buildReportHtml applies
        // to its cells.
        String head = "<meta name=\"viewport\" content='width=device-width, initial-scale=1.0,text/html,charset=utf-8' >";
        head = head + "<style>\nth.roundRight {border-radius: 0 10px 0 0;\n" +
                "    color: #FFFFFF}\n" +
                "th.roundLeft {border-radius: 10px 0 0 0;\n" +
                "color: #FFFFFF}\n" +
                "th.roundAll {border: 4px solid white; border-radius: 10px 10px 10px 10px}\n" +
                "th.roundBothLeft {border: 4px solid white; border-radius: 10px 0 0 10px}\n" +
                "th.roundBothRight {border: 4px solid white; border-radius: 0 10px 10px 0}\n" +
                "td.roundBottomRight {border-radius: 0 0 10px 0}\n" +
                "td.roundBottomLeft {border-radius: 0 0 0 10px}\n" +
                ".watermark {\n" +
                "    position: absolute;\n" +
                "    color: #929292;\n" +
                "    opacity: 0.25;\n" +
                "    font-size: 130;\n" +
                "    width: 100%;\n" +
                "    transform: rotate(-15deg);\n" +
                "    height: 70%;\n" +
                "    top: 10%;    \n" +
                "    text-align: center;\n" +
                "    z-index: 0;\n" +
                "}" +
                "</style>\n\n";
        return head;

    }

    /**
     * Renders one student's rubric report as HTML: the tally line, level headers, one row per
     * criterion, an optional comment column and the general comment, all from the RubricData
     * argument.
     */
    public String buildReportHtml(Context context, String classTitle, RubricData RubricData, StudentScores studentScores) {

        // num_rows and num_cols must not exceed the dimensions of studentScores.selected,
        // scoreValues and comments, which parseScores builds from the same counts.
        int num_rows = RubricData.criteria.size();
        int num_cols = RubricData.comments.size();
        // Define header & table colors
        int[] colors = new int[10];
        // Index 0 is dark green and index 9 is red; headerColors picks from this table per column
        // count, lowest level first, in the same way that parseRubric fills headers.
        colors[0] = Color.rgb(0, 144, 81);
        colors[1] = Color.rgb(0, 188, 106);
        colors[2] = Color.rgb(150, 202, 41);
        colors[3] = Color.rgb(232, 219, 71);
        colors[4] = Color.rgb(232, 181, 44);
        colors[5] = Color.rgb(232, 133, 35);
        colors[6] = Color.rgb(207, 102, 22);
        colors[7] = Color.rgb(232, 127, 107);
        colors[8] = Color.rgb(232, 52, 14);
        colors[9] = Color.rgb(221, 8, 40);
        int[] headerColors = new int[10];
        if (num_cols == 2) {
            headerColors[0] = colors[3];
            headerColors[1] = colors[0];
        } else if (num_cols == 3) {
            headerColors[0] = colors[9];
            headerColors[1] = colors[4];
            headerColors[2] = colors[0];
        } else if (num_cols == 4) {
            headerColors[0] = colors[7];
            headerColors[1] = colors[5];
            headerColors[2] = colors[2];
            headerColors[3] = colors[0];
        } else if (num_cols == 5) {
            headerColors[0] = colors[8];
            headerColors[1] = colors[6];
            headerColors[2] = colors[4];
            headerColors[3] = colors[2];
            headerColors[4] = colors[1];
        } else if (num_cols == 6) {
            headerColors[0] = colors[9];
            headerColors[1] = colors[7];
            headerColors[2] = colors[6];
            headerColors[3] = colors[3];
            headerColors[4] = colors[1];
            headerColors[5] = colors[0];
        } else if (num_cols == 7) {
            headerColors[0] = colors[9];
            headerColors[1] = colors[7];
            headerColors[2] = colors[6];
            headerColors[3] = colors[4];
            headerColors[4] = colors[3];
            headerColors[5] = colors[1];
            headerColors[6] = colors[0];
        } else if (num_cols == 8) {
            headerColors[0] = colors[8];
            headerColors[1] = colors[7];
            headerColors[2] = colors[5];
            headerColors[3] = colors[4];
            headerColors[4] = colors[3];
            headerColors[5] = colors[2];
            headerColors[6] = colors[1];
            headerColors[7] = colors[0];
        } else if (num_cols == 9) {
            headerColors[0] = colors[8];
            headerColors[1] = colors[7];
            headerColors[2] = colors[6];
            headerColors[3] = colors[5];
            headerColors[4] = colors[4];
            headerColors[5] = colors[3];
            headerColors[6] = colors[2];
            headerColors[7] = colors[1];
            headerColors[8] = colors[0];
        } else {
            headerColors[0] = colors[9];
            headerColors[1] = colors[8];
            headerColors[2] = colors[7];
            headerColors[3] = colors[6];
            headerColors[4] = colors[5];
            headerColors[5] = colors[4];
            headerColors[6] = colors[3];
            headerColors[7] = colors[2];
            headerColors[8] = colors[1];
            headerColors[9] = colors[0];
        }

        // df shows scores and points with up to two decimals, and df1 shows the percentage with
        // one.
        DecimalFormat df = new DecimalFormat("#.##");
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(2);
        DecimalFormat df1 = new DecimalFormat("#.#");
        df1.setMaximumFractionDigits(1);

        ReportGenerator reportGenerator = new ReportGenerator();

        // computeResults reads one entry per criterion, so scoreValues must hold at least num_rows
        // values.
        double[] rubricScores = new double[studentScores.scoreValues.size()];
        for (int s = 0; s < rubricScores.length; s++) {
            rubricScores[s] = studentScores.scoreValues.get(s);
        }
        double[] finalResult = reportGenerator.computeResults(RubricData, rubricScores);

        // Generate final rubric score text
        String rubric_score = "";
        // Each flag adds one part of the tally: showLetterGrade adds the grade label, showAverage adds
        // score/top level, showPercent adds the percentage and showTotal adds the reported points.
        if (finalResult[0] != -100) {
            if(globals.selection.showLetterGrade==true) {
                // The grade label is escaped because grade scale labels are user text.
                rubric_score = escapeHtml(reportGenerator.getGradeLabel(finalResult[1])) + "&nbsp&nbsp&nbsp";
            }
            if (globals.selection.showAverage==true) {
                rubric_score = rubric_score + df.format(finalResult[0]) + "/" + df.format(finalResult[3]) + "&nbsp&nbsp&nbsp";
            }
            if (globals.selection.showPercent==true) {
                rubric_score = rubric_score + df1.format(finalResult[1]) + "%&nbsp&nbsp&nbsp";
            }
            if (globals.selection.showTotal==true) {
                rubric_score = rubric_score + df.format(finalResult[2]) + "/" + df.format(finalResult[4]);
            }
        } else {
            // With no ratings, the whole tally is replaced by the no-score text.
            rubric_score = context.getString(R.string.RubricTally_noScore);
        }

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("<body style='margin:20;'>");

        stringBuilder.append("<html><head>" + getHtmlHead() + "</head>");

        // Load logo image
        String headerText = GlobalVar.selection.pdfHeader;
        // The logo is optional: a Logo.png in the app's external files directory puts the logo
        // beside the header text.
        File logoFile = new File(context.getExternalFilesDir(null) + "/Logo.png");
        if (logoFile.exists()) {
            final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), context.getExternalFilesDir(null) + "/Logo.png");
            Bitmap bitmap = drawable.getBitmap();
            int newHeight = 50;
            // The width keeps the aspect ratio at 50 pixels high, so a 300 × 150 logo becomes 100
            // × 50. The bitmap is made four times larger, 400 × 200, while the img tag displays it
            // at 100 × 50, which keeps the logo sharp when printed or zoomed.
            int newWidth = bitmap.getWidth() * newHeight / bitmap.getHeight();
            Bitmap scaledLogo = Bitmap.createScaledBitmap(bitmap, newWidth * 4, newHeight * 4, true);

            // Convert to base64
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            scaledLogo.compress(Bitmap.CompressFormat.PNG,100, baos);
            byte[] imageBytes=baos.toByteArray();
            // The PNG bytes are base64-encoded into a data URI, so the HTML carries the image with
            // no file reference.
            String imageString = BaseEncoding.base64().encode(imageBytes);

            stringBuilder.append("<TABLE BORDER=\"0\">");
            stringBuilder.append("<TR><TD>");
            // Insert logo image

            stringBuilder.append("<img src=\"data:image/png;base64," + imageString + "\" width=\"" + newWidth + "\" height=\"" + newHeight + "\"></TD>");
            stringBuilder.append("<TD><I><FONT SIZE=1>");
            // Insert note text
            String noteParts[] = headerText.split("#!");
                for (int n=0; n<noteParts.length; n++) {
                    stringBuilder.append(escapeHtml(noteParts[n].replace("*!", ","))+"<BR>");
                }
            stringBuilder.append("</I></TD></TR>");
            stringBuilder.append("</TABLE>");
            stringBuilder.append("<BR><BR>");

        } else if (!headerText.equals("")) {
            String noteParts[] = headerText.split("#!");
            for (int n=0; n<noteParts.length; n++) {
                stringBuilder.append(escapeHtml(noteParts[n].replace("*!", ","))+"<BR>");
            }
            stringBuilder.append("<BR><BR>");
        }

        // Title information
        stringBuilder.append(escapeHtml(studentScores.firstName)+" "+escapeHtml(studentScores.lastName));
        stringBuilder.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp");
        stringBuilder.append(escapeHtml(classTitle.replace("*!", ",")));
        stringBuilder.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp");
        stringBuilder.append(escapeHtml(RubricData.name));

        // Determine rubric score color
        String tallyColor;
        // The tally colour is green at or above highScore, yellow at or above lowScore and red
        // otherwise; with no ratings slot 1 is 0, so the colour is chosen for 0%.
        if (finalResult[1] >= globals.selection.highScore) {
            tallyColor = "<FONT COLOR =\"#007F00\">";
        } else if (finalResult[1] >= globals.selection.lowScore) {
            tallyColor = "<FONT COLOR =\"#FFD32E\">";
        } else {
            tallyColor = "<FONT COLOR =\"#E8291E\">";
        }
        stringBuilder.append("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp" + tallyColor + rubric_score + "<br><br>");

        // Rubric scores
        stringBuilder.append("<TABLE BORDER=\"1\" "+"BORDERCOLOR=WHITE"+" cellpadding=\"5\" style=\"border-collapse:collapse;\">" +
        "<FONT SIZE=1>" +
                "<FONT COLOR =\"#000000\">");
        stringBuilder.append("<TR><TD width=\"20%\">&nbsp</TD>");
        // For weighted rubrics, an empty corner cell lines up with the weight column added to each
        // row.
        if (RubricData.useWeighting==true) {
            stringBuilder.append("<TD width=\"5%\">&nbsp</TD>");
        }
        int level_width;
        if (RubricData.editable==true){
            // Level columns share 80% of the width, counting the comment column when editable, and
            // are capped at 20% each: 4 levels with comments give 80 / 5 = 16, and 2 levels
            // without give 40, cut to 20.
            level_width = 80/(num_cols+1);
        } else {
            level_width = 80/(num_cols);
        }
        if (level_width>20) {
            level_width = 20;
        }
        // When score is hidden
        String TDColor1="BGCOLOR=\"#3F6CAE\"";
        // TDColor2 is spliced in right after "<", so header tags open as FONT COLOR = "FFFFFF"
        // FONT SIZE=2 for white text on the blue background, or as just FONT SIZE=2 when it is
        // emptied.
        String TDColor2 = "FONT COLOR = \"FFFFFF\" ";
        // With pdfColor off, headers turn light grey and selected cells turn grey instead of
        // taking their level colour.
        if(globals.selection.pdfColor==false){
            TDColor1 = "BGCOLOR=\"F0F0F0\"";
            TDColor2="";
        }
        for (int col=0; col<num_cols; col++) {
            int col2;
            // With reverseOrder set, titles, levels, cell text, selection and colours are taken in
            // reverse column order.
            if (RubricData.reverseOrder==true) {
                col2 = num_cols-1-col;
            } else {
                col2 = col;
            }
            // The part before the first "#!" is the bold title, later parts become description
            // lines, and then come the level's points, using the singular wording when the level
            // is exactly 1.
            String colTemp[] = RubricData.comments.get(col2).split("#!");
            if (colTemp.length>1) {
                String colTemp2 = "";
                for (int n=1; n<colTemp.length; n++) {
                    if (n>1) {
                        colTemp2 = colTemp2 + "<br>";
                    }
                    colTemp2 = colTemp2+ escapeHtml(colTemp[n]);
                }
                stringBuilder.append("<Td class=\"roundAll\" width=\""+level_width+"%\" "+TDColor1+" align=\"center\" valign=\"bottom\"><" + TDColor2 + "FONT SIZE=2>" +
                        "<B>" + escapeHtml(colTemp[0]) + "</B>" + "<br><FONT SIZE=1>" + colTemp2 +
                        "<br>" + df.format(RubricData.levels.get(col2)) + " ");
                if (RubricData.levels.get(col2)==1) {
                    stringBuilder.append(context.getString(R.string.RubricTally_semicolon_point));
                } else {
                    stringBuilder.append(context.getString(R.string.RubricTally_semicolon_points));
                }
            } else {
                stringBuilder.append("<Td class=\"roundAll\" width=\""+level_width+"%\" "+TDColor1+" align=\"center\" valign=\"bottom\"><" + TDColor2 + "FONT SIZE=2>" +
                        "<B>" + escapeHtml(colTemp[0]) + "</B>" + "<br><FONT SIZE=1>" +
                        df.format(RubricData.levels.get(col2)) + " ");
                if (RubricData.levels.get(col2)==1) {
                    stringBuilder.append(context.getString(R.string.RubricTally_semicolon_point) + "</TD>");
                } else {
                    stringBuilder.append(context.getString(R.string.RubricTally_semicolon_points) + "</TD>");
                }
            }

        }
        if (RubricData.editable==true) {
            stringBuilder.append("<Td class=\"roundAll\" width=\""+level_width+"%\"" + TDColor1 + "><" + TDColor2 + "FONT SIZE=2>" +
                    "<B>" + context.getString(R.string.RubricTally_comment) + "</B></TD>");
        }
        stringBuilder.append("</TR>");
        for (int row=0; row<num_rows; row++) {
            String checkTemp;
            // -100 marks an unrated row, shown blank; otherwise the row's score is formatted for
            // the locale.
            if (studentScores.scoreValues.get(row)!=-100) {
                checkTemp = formatNumber(studentScores.scoreValues.get(row));
            } else {
                checkTemp = "";
            }
            // Criterion titles use the same "#!" layout as column titles: a bold first line, then
            // smaller description lines, then the row's score.
            String rowTemp[] = RubricData.criteria.get(row).split("#!");
            // Weighted rubrics add a second cell that shows the criterion's raw weight followed by
            // a percent sign.
            if (RubricData.useWeighting==true) {
                if (rowTemp.length>1) {
                    String rowTemp2 = "";
                    for (int h=1; h<rowTemp.length; h++) {
                        if (h>1) {
                            rowTemp2 = rowTemp2 + "<br>";
                        }
                        rowTemp2 = rowTemp2 + escapeHtml(rowTemp[h]);
                    }
                    stringBuilder.append("<Td class=\"roundBothLeft\" "+TDColor1+" align=\"left\" valign=\"bottom\"><" + TDColor2 + "FONT SIZE=2>" +
                            "<B>" + escapeHtml(rowTemp[0]) + " </B>" + "<br><FONT SIZE=1>" + rowTemp2 +
                            "<BR>" + "<BR>" + checkTemp + "</TD>");
                    stringBuilder.append("<Td class=\"roundBothRight\" "+TDColor1+"><" + TDColor2 + "FONT SIZE=2>" + RubricData.scores.get(row) + "%</TD>");
                } else {
                    stringBuilder.append("<Th class=\"roundBothLeft\" "+TDColor1+" align=\"left\" valign=\"bottom\"><" + TDColor2 + "FONT SIZE=2>" +
                            "<B>" + escapeHtml(rowTemp[0]) + "</B>" + "<BR><BR>" +
                            checkTemp + "</TD>");
                    stringBuilder.append("<Td class=\"roundBothRight\" "+TDColor1+"><" + TDColor2 + "FONT SIZE=2>" + RubricData.scores.get(row) + "%</TD>");
                }
            } else {
                if (rowTemp.length>1) {
                    String rowTemp2 = "";
                    for (int h=1; h<rowTemp.length; h++) {
                        if (h>1) {
                            rowTemp2 = rowTemp2 + "<br>";
                        }
                        rowTemp2 = rowTemp2 + escapeHtml(rowTemp[h]);
                    }
                    stringBuilder.append("<Td class=\"roundAll\" "+TDColor1+" align=\"left\" valign=\"bottom\"><" + TDColor2 + "FONT SIZE=2>" +
                            "<B>" + escapeHtml(rowTemp[0]) + "</B>" + "<br><FONT SIZE=1>" + rowTemp2 +
                            "<BR>" + "<BR>" + checkTemp + "</TD>");
                } else {
                    stringBuilder.append("<Td class=\"roundAll\" "+TDColor1+" align=\"left\" valign=\"bottom\"><" + TDColor2 + "FONT SIZE=2>" +
                            "<B>" + escapeHtml(rowTemp[0]) + "</B>" + "<BR><BR>" +
                            checkTemp + "</TD>");
                }
            }
            for (int col = 0; col<num_cols; col++) {
                int col2;
                // Cells use the same column index flip as the headers, so each cell stays under
                // its own level title.
                if (RubricData.reverseOrder==true) {
                    col2 = num_cols-1-col;
                } else {
                    col2 = col;
                }
                String td2;
                String tdFontColor = "";
                if (studentScores.selected.get(row).get(col2)==true) {
                    // Label selected
                    String color = String.format("#%06X", (0xFFFFFF & headerColors[col2]));
                    if(globals.selection.pdfColor==true) {
                        td2 = "BGCOLOR=\"" + color + "\"";
                        tdFontColor = "<FONT COLOR = \"#FFFFFF\">";
                    } else {
                        td2 = "BGCOLOR=\"#C0C0C0\"";
                        tdFontColor = "<FONT COLOR = \"#212121\">";
                    }
                } else {
                    // Label not selected
                    if(globals.selection.pdfColor==true){
                        td2 = "BGCOLOR=\"#F0F0F0\"";
                    } else {
                        td2 = "BGCOLOR=\"#FFFFFF\"";
                    }
                }
                if (!RubricData.rows.get(row).get(col2).equals("")) {
                    // Commas are restored and the text is escaped before "#!" becomes a bulleted
                    // line break, so the inserted BR tags are not escaped; "#!" itself contains
                    // nothing that escaping changes.
                    String temp = "\u2022 " + escapeHtml(RubricData.rows.get(row).get(col2).replace("*!", ","));
                    temp = temp.replace("#!", "<BR>\u2022 ");
                    if (studentScores.selected.get(row).get(col2)==true) {
                        stringBuilder.append("<Td class=\"roundAll\" align=\"left\"" + td2 + ">" + tdFontColor + "<FONT SIZE=1>" + "<b>" +
                                temp + "</b></TD>");
                    } else {
                        stringBuilder.append("<Td class=\"roundAll\" align=\"left\"" + td2 + ">" + tdFontColor + "<FONT SIZE=1>" +
                                temp + "</TD>");
                    }
                } else {
                    stringBuilder.append("<Td class=\"roundAll\" align=\"left\"" + td2 + ">" + tdFontColor + "<FONT SIZE=1></TD>");
                }
            }
            if (RubricData.editable==true) {
                // The row comment is decoded in the same order as cell text: commas restored, then
                // escaped, then "#!" turned into line breaks.
                stringBuilder.append("<Td class=\"roundAll\" BGCOLOR=\"#F0F0F0\"><FONT SIZE=1>" +
                        escapeHtml(studentScores.comments.get(row).replace("*!", ",")).replace("#!", "<br>") +
                        "</TD>");
            }
            stringBuilder.append("</TR>");
        }
        stringBuilder.append("</TABLE>");

        // The general comment appears only when the rubric shows comments and the student has one.
        if (RubricData.editable==true && !studentScores.generalComments.equals("")) {
            stringBuilder.append("<BR>");
            stringBuilder.append("<FONT COLOR =\"#000000\"><FONT SIZE=3>" + "<B>" +
                    context.getString(R.string.general_comment) + "</B>" + "<BR><FONT SIZE=2>");
            stringBuilder.append(escapeHtml(studentScores.generalComments).replace("#!", "<BR>"));
        }

        return stringBuilder.toString();

    }

}

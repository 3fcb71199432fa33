/*
 * Checks how ReportGenerator scores a student against a rubric and parses stored data, using
 * scores on a level scale where -100 marks an unrated criterion. computeResults returns mean,
 * percent, points, top level and out-of total, under plain mean, power-law, weighted and
 * minimum-percent rules. getGradeLabel reads the shared grade scale. parseRubric and parseScores
 * read snapshots written through the stored helper, and buildReportHtml draws the tally for the
 * rubric it is given. Every test starts from the fresh GlobalVar.selection built in setUp, because
 * several tests change that shared static.
 */
package com.apps.ips.rubricscorer3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The scoring rules that the main screen, Statistics, StudentSummary and the reports rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportGeneratorTest {
    private final ReportGenerator generator = new ReportGenerator();

    @Before
    public void setUp() {
        // A fresh selection per test stops aggregateMethod and useMinPercent set by one test from
        // leaking into the next.
        GlobalVar.selection = new RubricSettings("test");
        // The grade scale runs from the highest threshold down, so the first grade reached is the
        // best one; C at 0 catches any rated percent below 80.
        GlobalVar.selection.gradeScale.add(new NamedScore("A", 90d));
        GlobalVar.selection.gradeScale.add(new NamedScore("B", 80d));
        GlobalVar.selection.gradeScale.add(new NamedScore("C", 0d));
    }

    // Three criteria on four levels (points 1..4 of the ten stored), weights 60/40/0.
    private static RubricData rubric() {
        RubricData rubric = new RubricData("Essay");
        rubric.criteria.addAll(Arrays.asList("Ideas", "Style", "Spelling"));
        rubric.scores.addAll(Arrays.asList(60, 40, 0));
        rubric.comments.addAll(Arrays.asList("1", "2", "3", "4"));
        // Ten levels are stored, but the four comments make 4 the top level used in every expected
        // result below.
        for (int n = 1; n <= 10; n++) {
            rubric.levels.add((double) n);
        }
        return rubric;
    }

    private static DataSnapshot stored(String path, Map<String, Object> values) {
        // The values are written under the path and then read back, so each parse test works on a
        // real DataSnapshot.
        FirebaseDatabase.getInstance().getReference(path).setValue(values);
        return FirebaseDatabase.getInstance().getReference(path).get().getResult();
    }

    @Test
    public void meanLeavesUnratedOutAndRescalesToTotalPoints() {
        RubricData rubric = rubric();
        // [0] mean on the level scale, [1] percent of the rated maximum, [2] points, [3] top level, [4] out of
        assertArrayEquals(new double[]{3, 75, 6, 4, 8}, generator.computeResults(rubric, new double[]{2, 4, -100}), 1e-9);
        rubric.description = "20";
        // A numeric description replaces the out-of total, so the same 75% becomes 15 of 20.
        assertArrayEquals(new double[]{3, 75, 15, 4, 20}, generator.computeResults(rubric, new double[]{2, 4, -100}), 1e-9);
        // With nothing rated the mean stays at the unrated marker -100 rather than dividing by
        // zero.
        assertEquals(-100, generator.computeResults(rubric, new double[]{-100, -100, -100})[0], 0);
    }

    @Test
    public void powerLawEstimateFollowsTheTrend() {
        GlobalVar.selection.aggregateMethod = "power";
        double[] results = generator.computeResults(rubric(), new double[]{2, 3, 4});
        // The estimate leans toward the rising trend of 2, 3, 4 and lands near the top level,
        // 3.947932/4 = 98.698312%. The points remain the plain sum 2+3+4 = 9.
        assertEquals(3.947932, results[0], 1e-6);
        assertEquals(98.698312, results[1], 1e-6);
        assertEquals(9, results[2], 1e-9);
    }

    @Test
    public void weightingCombinesTheRatedCriteriaByWeight() {
        RubricData rubric = rubric();
        rubric.useWeighting = true;
        // (4×60 + 2×40)/100 = 3.2, which is 80% of 4, and 80% of out-of 8 is 6.4; the 0-weight
        // criterion is unrated anyway.
        assertArrayEquals(new double[]{3.2, 80, 6.4, 4, 8}, generator.computeResults(rubric, new double[]{4, 2, -100}), 1e-9);
    }

    @Test
    public void minimumPercentMapsTheRangeAboveTheThreshold() {
        GlobalVar.selection.useMinPercent = true;
        RubricData rubric = rubric();
        // Percent is 50 plus half the share above the lowest level: a sum of 7 against a minimum
        // of 3 and a maximum of 12 gives 50 + 50×4/9 ≈ 72.22. All level 1 gives exactly 50.
        assertEquals(72.2222222, generator.computeResults(rubric, new double[]{1, 2, 4})[1], 1e-6);
        assertEquals(50, generator.computeResults(rubric, new double[]{1, 1, 1})[1], 0);
        rubric.description = "20";
        // Points ignore the threshold and rescale the raw 7 of 12 to the 20 given in the
        // description.
        assertEquals(7 * 20 / 12d, generator.computeResults(rubric, new double[]{1, 2, 4})[2], 1e-9);
        rubric.useWeighting = true;
        // Ideas at 4 is fully above level 1 (60 of 60 weight), and Style at 2 is a third of the
        // way (13.33 of 40). So 73.33% of the upper half adds 36.67 to the base 50.
        assertEquals(50 + 30 + 20 / 3d, generator.computeResults(rubric, new double[]{4, 2, -100})[1], 1e-9);
        // the rated weights count in full even when they do not add up to 100
        assertEquals(100, generator.computeResults(rubric, new double[]{4, -100, -100})[1], 1e-9);
    }

    @Test
    public void gradeLabelIsTheFirstGradeReached() {
        assertEquals("A", generator.getGradeLabel(90d));
        // 89.9 is below the A threshold of 90, so the next grade down applies; the unrated -100
        // reaches no grade.
        assertEquals("B", generator.getGradeLabel(89.9));
        assertEquals("N/A", generator.getGradeLabel(-100d));
    }

    @Test
    public void parseRubricReadsStoredListsAndDefaultsTheRest() {
        Map<String, Object> values = new HashMap<>();
        // Lists are stored comma-joined between blank end entries, and "*!" inside a title reads
        // back as a comma.
        values.put("rowTitles", " ,Ideas*! plot,Style, ");
        values.put("columnTitles", " ,Low,Mid,High, ");
        values.put("cellTitles", " ,a,b,c,d,e,f, ");
        values.put("useWeighting", true);
        RubricData rubric = generator.parseRubric("Essay", "key1", stored("users/u/rubricDetails/key1", values));
        assertEquals(Arrays.asList("Ideas, plot", "Style"), rubric.criteria);
        // Without stored scores the weights split evenly over the criteria: 100/2 = 50 each.
        assertEquals(Arrays.asList(50, 50), rubric.scores);
        // Six cell titles over three columns form two rows of three, so row 1 holds d, e, f.
        assertEquals(Arrays.asList("d", "e", "f"), rubric.rows.get(1));
        assertEquals(10, rubric.levels.size());
        assertEquals(3, rubric.headers.size());
        assertEquals(true, rubric.useWeighting);
        assertEquals("", rubric.description);

        // An empty snapshot yields two blank criteria and two blank levels, ten default level
        // points and five blank quick comments per row.
        RubricData empty = generator.parseRubric("New", "key2", stored("users/u/rubricDetails/key2", new HashMap<>()));
        assertEquals(Arrays.asList("", ""), empty.criteria);
        assertEquals(Arrays.asList("", ""), empty.comments);
        assertEquals(Arrays.asList(1d, 2d, 3d, 4d, 5d, 6d, 7d, 8d, 9d, 10d), empty.levels);
        assertEquals(Arrays.asList("", "", "", "", ""), empty.quickComments.get(1));
        // each row's cells and quick comments are its own, as the rubric editor changes them
        empty.rows.get(0).add("new level");
        empty.quickComments.get(0).set(0, "Well argued");
        assertEquals(Arrays.asList("", ""), empty.rows.get(1));
        assertEquals(Arrays.asList("", "", "", "", ""), empty.quickComments.get(1));
        assertEquals(Arrays.asList("", "", "", "", ""), empty.phrases.get(0));
    }

    @Test
    public void reportTallyFollowsTheRubricItIsDrawnFor() {
        // the main screen has another rubric open, with two levels
        GlobalVar.rubricData = rubric();
        GlobalVar.rubricData.comments.remove(3);
        GlobalVar.rubricData.comments.remove(2);
        StudentScores scores = new StudentScores("Ann", "Lee", "7");
        scores.scoreValues = Arrays.asList(2d, 4d, -100d);
        scores.selected = Arrays.asList(Arrays.asList(false, true, false, false), Arrays.asList(false, false, false, true),
                Arrays.asList(false, false, false, false));
        scores.comments = Arrays.asList("", "", "");
        scores.generalComments = "";
        RubricData essay = rubric();
        for (int row = 0; row < 3; row++) {
            essay.rows.add(Arrays.asList("", "", "", ""));
        }
        String html = generator.buildReportHtml(org.robolectric.RuntimeEnvironment.getApplication(), "Period 1", essay, scores);
        // The tally uses the essay's four levels (3/4, 75%, 6/8), not the two-level rubric open in
        // GlobalVar.
        assertTrue(html.contains("3/4&nbsp&nbsp&nbsp75%&nbsp&nbsp&nbsp6/8"));

        // levels shown from the top down: each title stays over its own points
        essay.reverseOrder = true;
        html = generator.buildReportHtml(org.robolectric.RuntimeEnvironment.getApplication(), "Period 1", essay, scores);
        int top = html.indexOf("<B>4</B><br><FONT SIZE=1>4 ");
        // Reversed, level 4's header must appear before level 1's, each still labelled with its
        // own points.
        assertTrue(html, 0 <= top && top < html.indexOf("<B>1</B><br><FONT SIZE=1>1 "));
    }

    @Test
    public void parseScoresReadsStoredScoresAndDefaultsTheRest() {
        Map<String, Object> values = new HashMap<>();
        // Entries are taken as row, column pairs: row 0 picks level 2 and row 1 picks level 0. The
        // pair naming row 5 lies outside the three criteria, leaving row 2 unselected.
        values.put("score", " ,0,2,1,0,5,0, ");
        values.put("scoreValues", " ,3, ");
        values.put("generalComments", "Well done");
        StudentScores scores = generator.parseScores("Ann", "Lee", "7", 3, 4, stored("users/u/rubricDetails/key1/scores/s1", values));
        assertEquals(Arrays.asList(false, false, true, false), scores.selected.get(0));
        assertEquals(Arrays.asList(true, false, false, false), scores.selected.get(1));
        assertEquals(Arrays.asList(false, false, false, false), scores.selected.get(2));
        // Only the first criterion has a stored value; the rest default to the unrated -100.
        assertEquals(Arrays.asList(3d, -100d, -100d), scores.scoreValues);
        assertEquals(Arrays.asList("", "", ""), scores.comments);
        assertEquals("Well done", scores.generalComments);

        StudentScores none = generator.parseScores("Ann", "Lee", "7", 2, 2, stored("users/u/rubricDetails/key1/scores/s2", new HashMap<>()));
        assertEquals(Arrays.asList(-100d, -100d), none.scoreValues);
        assertEquals("", none.generalComments);
    }
}

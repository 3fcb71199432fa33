/*
 * Edits one rubric as a form above a tappable grid. onCreate builds the views and then fills
 * GlobalVar.rubricData in one of three ways: from saved state, as a fresh default, or from a
 * single Firebase read. showRubric then copies the rubric into the fields and sets loaded. The
 * level and criterion buttons change rubricData's parallel lists directly and redraw with
 * buildGrid. Each grid cell opens EditCells, whose changes appear when onResume redraws. Up and
 * Back call saveRubric, which copies the fields back and writes everything in one updateChildren
 * call, then finish.
 */
package com.apps.ips.rubricscorer3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a rubric (rubricIndex -1) or edits rubric rubricIndex of GlobalVar.rubrics. The rubric is
 * held in GlobalVar.rubricData, where EditCells edits its headers, cells and quick comments. On
 * leaving, it is written to rubricDetails/<key> in the stored-list form that
 * ReportGenerator.parseRubric reads, and its title to the class's rubricList.
 */
public class EditRubric extends AppCompatActivity {
    /**
     * These are upper bounds for the add buttons. buildGrid also keeps at least 2 levels and 1
     * criterion, so the remove handlers never empty a list.
     */
    static final int MAX_LEVELS = 10, MAX_CRITERIA = 20;

    float scale;
    String deviceType, market, rubricMasterId;
    int rubricIndex, screenWidth, widthDp, paddingPx;
    /**
     * Only showRubric sets this. Until then saveRubric writes nothing and onSaveInstanceState
     * copies no fields, so leaving before the Firebase read returns cannot overwrite the stored
     * rubric with blank fields.
     */
    boolean loaded = false;

    FirebaseDatabase database;
    private FirebaseAuth auth;

    EditText titleField, descriptionField, totalField;
    SwitchCompat commentsSwitch, reverseSwitch, weightingSwitch;
    Button addLevel, removeLevel, addCriterion, removeCriterion;
    LinearLayout gridLayout;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up hides the keyboard first, then saves and closes as Back does.
        if (item.getItemId() == android.R.id.home) {
            View view = EditRubric.this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            saveRubric();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both Back paths set up in onCreate call this.
     */
    public void saveAndClose() {
        saveRubric();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    saveAndClose();
                }
            });
        }
        else {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    saveAndClose();
                }
            });
        }

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        rubricIndex = extras.getInt("rubricInt");
        rubricMasterId = extras.getString("rubricMasterId");

        // Phones and the "stablet" device type are kept in portrait.
        if (deviceType.equals("phone") || deviceType.equals("stablet")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        // The width in dp decides the form width below. For example, 1600 px at scale 2 is 800 dp,
        // above 700, so the form is 600 dp (1200 px) wide and centred.
        widthDp = (int) (screenWidth / scale);
        paddingPx = (int) (5 * scale);

        Toolbar t = new Toolbar(this);
        t.setBackgroundColor(ContextCompat.getColor(this, R.color.lightbar));
        setSupportActionBar(t);
        t.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(ContextCompat.getColor(this, R.color.lightbar));
        ll.addView(t);
        // Moves the toolbar below the status bar, since EdgeToEdge lets content draw under it;
        // returning CONSUMED stops the insets here.
        ViewCompat.setOnApplyWindowInsetsListener(t, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = systemBars.top;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        ScrollView sv = new ScrollView(this);
        ll.addView(sv);
        LinearLayout all = new LinearLayout(this);
        all.setOrientation(LinearLayout.HORIZONTAL);
        all.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout split = new LinearLayout(this);
        split.setOrientation(LinearLayout.VERTICAL);
        split.setPadding(paddingPx * 2, paddingPx, paddingPx * 2, paddingPx);
        if (widthDp > 700) {
            split.setLayoutParams(new LinearLayout.LayoutParams((int) (600 * scale), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else {
            split.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        all.addView(split);
        sv.addView(all);

        titleField = addField(split, getString(R.string.edit_rubric_title), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        descriptionField = addField(split, getString(R.string.edit_rubric_description), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        totalField = addField(split, getString(R.string.total_points), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        commentsSwitch = addSwitch(split, getString(R.string.edit_rubric_comments_column));
        reverseSwitch = addSwitch(split, getString(R.string.edit_rubric_reverse_order));
        weightingSwitch = addSwitch(split, getString(R.string.weighting));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        addLevel = addButton(buttons, getString(R.string.edit_rubric_add_level));
        removeLevel = addButton(buttons, getString(R.string.edit_rubric_remove_level));
        split.addView(buttons);
        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        addCriterion = addButton(buttons, getString(R.string.edit_rubric_add_criterion));
        removeCriterion = addButton(buttons, getString(R.string.edit_rubric_remove_criterion));
        split.addView(buttons);

        addLevel.setOnClickListener(v -> {
            // A new level gets blank cells; its points are already among the ten stored ones.
            GlobalVar.rubricData.comments.add("");
            for (List<String> row : GlobalVar.rubricData.rows) {
                row.add("");
            }
            buildGrid();
        });
        removeLevel.setOnClickListener(v -> {
            // Removes the last column from the titles and from every row together, so each row
            // keeps one cell per level; levels keeps all its points.
            int last = GlobalVar.rubricData.comments.size() - 1;
            GlobalVar.rubricData.comments.remove(last);
            for (List<String> row : GlobalVar.rubricData.rows) {
                row.remove(last);
            }
            buildGrid();
        });
        addCriterion.setOnClickListener(v -> {
            addRow(GlobalVar.rubricData);
            buildGrid();
        });
        removeCriterion.setOnClickListener(v -> {
            // criteria, scores, rows, quickComments and phrases are parallel by criterion index,
            // so all five lose their last entry together.
            int last = GlobalVar.rubricData.criteria.size() - 1;
            GlobalVar.rubricData.criteria.remove(last);
            GlobalVar.rubricData.scores.remove(last);
            GlobalVar.rubricData.rows.remove(last);
            GlobalVar.rubricData.quickComments.remove(last);
            GlobalVar.rubricData.phrases.remove(last);
            buildGrid();
        });

        // The grid scrolls sideways because every cell is 110 dp wide. For example, the title cell
        // plus 10 levels plus 2 comment cells make 13 cells, about 1430 dp.
        HorizontalScrollView hsv = new HorizontalScrollView(this);
        gridLayout = new LinearLayout(this);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        hsv.addView(gridLayout);
        split.addView(hsv);

        this.setContentView(ll);

        // After recreation the rubric is taken from GlobalVar.rubricData, which
        // onSaveInstanceState updated through readFields, instead of being read again. A state
        // saved before loading falls through and loads again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("loaded")) {
            showRubric();
        }
        else if (rubricIndex == -1) {
            // A plain default as parseRubric builds for an empty node: two criteria, two levels,
            // weight 50, points 1 to 10. Its key is made on the client, as createDefaultClass does.
            RubricData rubric = new RubricData("");
            // push().getKey() only makes a key and writes nothing; the node appears when
            // saveRubric runs.
            rubric.key = database.getReference("users/" + auth.getUid() + "/rubricDetails").push().getKey();
            for (int n = 0; n < 10; n++) {
                rubric.levels.add(n + 1d);
            }
            rubric.comments.add("");
            rubric.comments.add("");
            // addRow comes after the two column titles because it sizes each row from comments.
            addRow(rubric);
            addRow(rubric);
            GlobalVar.rubricData = rubric;
            showRubric();
        }
        else {
            database.getReference("users/" + auth.getUid() + "/rubricDetails/" + rubricMasterId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The list entry's comment is passed to parseRubric with the snapshot. loaded
                    // stays false until this arrives, and since onCancelled does nothing, a failed
                    // read leaves nothing to save on exit.
                    GlobalVar.rubricData = new ReportGenerator().parseRubric(GlobalVar.rubrics.get(rubricIndex).comment, rubricMasterId, dataSnapshot);
                    showRubric();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from EditCells: show what it changed.
        if (loaded) {
            buildGrid();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (loaded) {
            // Copies the form into rubricData, so a recreated screen shows the typed values
            // through showRubric.
            readFields();
        }
        outState.putBoolean("loaded", loaded);
    }

    // A criterion row with weight 50, blank cells and five blank quick comments of each kind.
    void addRow(RubricData rubric) {
        // Appends one entry to each of the five parallel lists, keeping them the same length; the
        // cell count follows the current number of levels.
        rubric.criteria.add("");
        rubric.scores.add(50);
        List<String> cells = new ArrayList<>();
        for (int k = 0; k < rubric.comments.size(); k++) {
            cells.add("");
        }
        rubric.rows.add(cells);
        rubric.quickComments.add(new ArrayList<>(Arrays.asList("", "", "", "", "")));
        rubric.phrases.add(new ArrayList<>(Arrays.asList("", "", "", "", "")));
    }

    void showRubric() {
        RubricData rubric = GlobalVar.rubricData;
        // name, author and description feed the title, description and total fields, and editable
        // feeds the comments switch. saveRubric writes them under the matching keys.
        titleField.setText(rubric.name);
        descriptionField.setText(rubric.author);
        totalField.setText(rubric.description);
        commentsSwitch.setChecked(rubric.editable);
        reverseSwitch.setChecked(rubric.reverseOrder);
        weightingSwitch.setChecked(rubric.useWeighting);
        // The listener is set after setChecked, so restoring the switch does not fire it. It
        // writes into rubricData at once, so the grid shows or hides the weights before any save.
        weightingSwitch.setOnCheckedChangeListener((b, checked) -> {
            GlobalVar.rubricData.useWeighting = checked;
            buildGrid();
        });
        loaded = true;
        buildGrid();
    }

    void readFields() {
        RubricData rubric = GlobalVar.rubricData;
        // The title is trimmed; the description is kept as typed.
        rubric.name = titleField.getText().toString().trim();
        rubric.author = descriptionField.getText().toString();
        // totalPoints is a number or empty (ReportGenerator parses it when it is not empty).
        String total = totalField.getText().toString().trim().replace(",", ".");
        try {
            // This only checks the text: "12,5" is kept as "12.5", "abc" becomes empty, and an
            // empty field stays empty because parsing it fails.
            Double.parseDouble(total);
        } catch (NumberFormatException e) {
            total = "";
        }
        rubric.description = total;
        rubric.editable = commentsSwitch.isChecked();
        rubric.reverseOrder = reverseSwitch.isChecked();
        rubric.useWeighting = weightingSwitch.isChecked();
    }

    // Levels across the top (title and points), then one line per criterion: its title (and
    // weight when weighting is on), its cells and its two quick-comment sets.
    void buildGrid() {
        RubricData rubric = GlobalVar.rubricData;
        // "#.##" prints 4.0 as 4, 2.5 as 2.5 and 3.333 as 3.33.
        final DecimalFormat df = new DecimalFormat("#.##");
        // The grid is rebuilt from scratch on every change, so the views hold no state of their
        // own.
        gridLayout.removeAllViews();

        LinearLayout line = new LinearLayout(this);
        line.addView(makeCell("", null));
        for (int j = 0; j < rubric.comments.size(); j++) {
            // levels is read at the column index, so it needs at least as many entries as
            // comments.
            line.addView(makeCell(decode(rubric.comments.get(j)) + "\n(" + df.format(rubric.levels.get(j)) + ")",
                    editCells("columnHeader", j, 0, null)));
        }
        gridLayout.addView(line);

        for (int i = 0; i < rubric.criteria.size(); i++) {
            line = new LinearLayout(this);
            String header = decode(rubric.criteria.get(i));
            if (rubric.useWeighting) {
                header += "\n(" + rubric.scores.get(i) + ")";
            }
            // Each listener carries the cell's place: column j and row i for cells, or only the
            // index that matters for titles and comment sets.
            line.addView(makeCell(header, editCells("rowHeader", 0, i, null)));
            for (int j = 0; j < rubric.comments.size(); j++) {
                line.addView(makeCell(decode(rubric.rows.get(i).get(j)), editCells("cells", j, i, null)));
            }
            line.addView(makeCell(getString(R.string.edit_rubric_positive), editCells("comments", 0, i, "positive")));
            line.addView(makeCell(getString(R.string.edit_rubric_phrases), editCells("comments", 0, i, "phrases")));
            gridLayout.addView(line);
        }

        // For example, with 10 levels Add level turns off, and with 2 levels Remove level does.
        addLevel.setEnabled(rubric.comments.size() < MAX_LEVELS);
        removeLevel.setEnabled(rubric.comments.size() > 2);
        addCriterion.setEnabled(rubric.criteria.size() < MAX_CRITERIA);
        removeCriterion.setEnabled(rubric.criteria.size() > 1);
    }

    /**
     * Captures its arguments. EditCells receives rubricIndex as "rubricID", and the comment kind
     * only for "comments" cells, null otherwise.
     */
    View.OnClickListener editCells(String type, int column, int row, String commentType) {
        return v -> {
            Intent intent = new Intent(EditRubric.this, EditCells.class);
            intent.putExtra("scale", scale);
            intent.putExtra("rubricID", rubricIndex);
            intent.putExtra("deviceType", deviceType);
            intent.putExtra("type", type);
            intent.putExtra("columnInt", column);
            intent.putExtra("rowInt", row);
            intent.putExtra("commentType", commentType);
            startActivity(intent);
        };
    }

    /**
     * Writes the rubric under users/<uid> in one update: rubricDetails/<key>/... as parseRubric
     * reads it, and the title (and for a new rubric the creation date in seconds) in the selected
     * class's rubricList, which the main screen lists. Other children, such as scores, stay.
     */
    public void saveRubric() {
        if (!loaded) {
            return;
        }
        // readFields runs first, so the typed values are in rubricData before encoding.
        readFields();
        RubricData rubric = GlobalVar.rubricData;
        List<String> cells = new ArrayList<>();
        List<String> quickComments = new ArrayList<>();
        // Flattens row by row. For example, 2 criteria with 3 levels give 6 cell titles, row 0
        // first. Each criterion adds its 5 quick comments, then its 5 phrases, 10 in all.
        for (int i = 0; i < rubric.criteria.size(); i++) {
            cells.addAll(rubric.rows.get(i));
            quickComments.addAll(rubric.quickComments.get(i));
            quickComments.addAll(rubric.phrases.get(i));
        }

        Map<String, Object> nodeData = new HashMap<>();
        // Keys hold slashes, so each one names a deep path under users/<uid>, and the
        // rubricDetails and classInfo leaves go in the same call.
        String details = "rubricDetails/" + rubric.key + "/";
        nodeData.put(details + "rowTitles", encode(rubric.criteria));
        nodeData.put(details + "rowWeighting", encode(rubric.scores));
        nodeData.put(details + "columnTitles", encode(rubric.comments));
        nodeData.put(details + "columnPoints", encode(rubric.levels));
        nodeData.put(details + "cellTitles", encode(cells));
        nodeData.put(details + "quickComments", encode(quickComments));
        nodeData.put(details + "description", rubric.author);
        nodeData.put(details + "useComments", rubric.editable);
        nodeData.put(details + "reverseOrder", rubric.reverseOrder);
        nodeData.put(details + "useWeighting", rubric.useWeighting);
        nodeData.put(details + "totalPoints", rubric.description);
        // GlobalVar.selection.classIndex must point at a class in classList here.
        String listItem = "classInfo/" + GlobalVar.classList.get(GlobalVar.selection.classIndex).key + "/rubricList/" + rubric.key + "/";
        nodeData.put(listItem + "title", rubric.name);
        if (rubricIndex == -1) {
            nodeData.put(listItem + "creationDate", System.currentTimeMillis() / 1000);
            // The newest rubric comes last in the main screen's list: select it, as copyRubric does.
            GlobalVar.selection.rubricIndex = GlobalVar.rubrics.size();
        }
        // Returns without waiting; the write completes asynchronously, so the finish() that
        // follows does not wait for it.
        database.getReference("users/" + auth.getUid()).updateChildren(nodeData);
    }

    // " ,a,b, ": a blank at each end, "*!" for a comma inside an item.
    static String encode(List<?> items) {
        // For example, ["a", "b,c"] gives " ,a,b*!c, ", and an empty list gives " , ". Doubles
        // print through String.valueOf, so 1d becomes "1.0".
        StringBuilder list = new StringBuilder(" ,");
        for (Object item : items) {
            list.append(String.valueOf(item).replace(",", "*!")).append(",");
        }
        return list.append(" ").toString();
    }

    static String decode(String text) {
        // Reverses the comma marker and turns "#!" into a line break for display; encode never
        // writes "#!" itself.
        return text.replace("*!", ",").replace("#!", "\n");
    }

    TextView makeCell(String text, View.OnClickListener listener) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        cell.setTextColor(ContextCompat.getColor(this, R.color.colorText));
        cell.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackground));
        cell.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        // The width is fixed at 110 dp. MATCH_PARENT height stretches each cell to the tallest in
        // its line, and 1 px margins leave gaps around cells.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (110 * scale), ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(1, 1, 1, 1);
        cell.setLayoutParams(params);
        if (listener != null) {
            cell.setOnClickListener(listener);
        }
        return cell;
    }

    EditText addField(LinearLayout parent, String hint, int inputType) {
        // The hint floats above the field as a label once the field has text or focus.
        TextInputLayout layout = new TextInputLayout(this);
        layout.setHint(hint);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        EditText field = new EditText(this);
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        field.setInputType(inputType);
        layout.addView(field);
        parent.addView(layout);
        return field;
    }

    SwitchCompat addSwitch(LinearLayout parent, String text) {
        SwitchCompat s = new SwitchCompat(this);
        s.setText(text);
        s.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        s.setPadding(0, paddingPx, 0, paddingPx);
        parent.addView(s);
        return s;
    }

    Button addButton(LinearLayout parent, String text) {
        Button b = new Button(this);
        b.setText(text);
        parent.addView(b);
        return b;
    }
}

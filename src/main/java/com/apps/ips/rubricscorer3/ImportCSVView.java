package com.apps.ips.rubricscorer3;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import widgets.ObservableScrollView;
import widgets.ScrollViewListener;

/***************************************************************************************************
 * Activity to import student names from CSV data - allows users to map columns to student data
 ***************************************************************************************************/
public class ImportCSVView extends AppCompatActivity {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    int prefsMode = MODE_PRIVATE;

    GlobalVar appState;
    FirebaseDatabase database;
    FirebaseAuth auth;

    float scale; // Scale factor of the screen
    double density; // Pixel density
    String deviceType; // Device type
    String market; // Market
    int paddingUnit; // Unit to use for padding and margins
    boolean hasPending = false;
    boolean masterListOnly; // True when importing to the master list only

    int screenWidth; // Width of the screen in pixels
    int screenHeight; // Height of the screen in pixels
    int dpWidth; // Width of the screen in density-independent pixels

    int maxStudents = 400; // Maximum number of students (rows)
    int maxColumns = 50; // Maximum number of customizable columns
    int maxClassSize = 400; // Size of the row arrays (csvData's row 0 stays unused)

    String extra1; // For reading in the strings for identifier name 1 and identifier name 2
    String extra2;
    String email;
    boolean[] columnMapped = new boolean[maxColumns]; // If each column is mapped
    int[] columnIndex = new int[maxColumns]; // Saves column number: 0=first name, 1=last name, 2=ID, 3=email, 4-5 = identifiers
    boolean headersValid = false; // False if any column header is unset
    boolean dataLoaded = false; // If data has been loaded

    // TextViews for table cells
    TextView[][] cells = new TextView[maxStudents][maxColumns]; // Declare cells
    TextView[] rowNumbers = new TextView[maxStudents]; // Declare row numbers
    TextView[] headerCells = new TextView[maxColumns]; // Declare headers
    TextView helpLink; // Text link to the help video

    // Activity layout elements
    TextView instructionText; // "Select CSV data for the table below." text
    LinearLayout step1Row; // Row with step 1 and paste button
    TextView pasteButton; // Paste button
    TextView nextStepText; // "Next Step" text
    LinearLayout step2Row; // Row with step 2 and import button
    TextView importButton; // Import button
    TableLayout numberColumn; // Column for numbers of the table rows
    TableRow headerRow; // Holder for headers
    TableLayout dataTable; // Table of data
    LinearLayout headerLayout; // Holds the row of header TextViews
    TextView cornerCell; // Cell in upper left of table

    // Variables for maintaining the size of the table for use in loops
    int studentCount = 0; // Number of student rows
    int columnCount = 0; // Number of columns

    int oldStudentCount = 0; // Previous number of student rows
    int oldColumnCount = 0; // Previous number of columns

    // Synchronized scroll views
    private ObservableScrollView headerScroll = null;
    private ObservableScrollView dataScroll = null;

    TableRow[] numberRows = new TableRow[maxClassSize]; // Declare rows for column of row numbers
    TableRow[] dataRows = new TableRow[maxClassSize]; // Declare table rows

    String[][] csvData = new String[maxClassSize][maxColumns]; // Holds data stored in 2D array
    boolean fromAnotherApp = false; // If data came from another app

    String otherAppData = ""; // For holding CSV data given from an Intent

    String clipboardText = ""; // For holding text copied from clipboard

    public ImportCSVView() {

    }

    // Override onCreate:
    @Override public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        appState = ((GlobalVar) this.getApplicationContext());

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        // The starting Intent must carry these extras. deviceType and market are compared with
        // equals below, so they must not be null.
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        fromAnotherApp = extras.getBoolean("fromAnotherApp");
        otherAppData = extras.getString("otherAppData");
        // For example, scale 2 gives a padding unit of 10 px.
        paddingUnit = (int) (5 * scale); // Unit use for padding and margins

        // Fixed density factor used for sizing the table
        density = 1.2;

        // Get Config to set screen width and height and scrollWidth that scales correctly
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // For example, 2560 px at scale 2 is 1280 dp, which selects the two-pane layout below.
        dpWidth = (int)(screenWidth / scale);

        // Keep phones and small tablets in portrait mode instead of rotating
        if(deviceType.equals("phone") || deviceType.equals("stablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Declare table layouts
        numberColumn = new TableLayout(this);
        numberColumn.setBackgroundColor(Color.BLACK);
        dataTable = new TableLayout(this);
        dataTable.setBackgroundColor(Color.BLACK);

        // Make a linear layout for the page
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.ghost));

        // TOOLBAR:
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.ghost));
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setElevation(10);
        if(fromAnotherApp) {
            getSupportActionBar().setTitle(getString(R.string.action_open_with));
        } else {
            getSupportActionBar().setTitle(getString(R.string.import_students));
        }

        // Apply the top window inset to the toolbar
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            Log.e("TAP4", "" + insets.top);
            Log.e("TAP4", "" + windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);
            // Consuming the insets stops them from being passed on to other views.
            return WindowInsetsCompat.CONSUMED;
        });
        mainLayout.addView(toolbar);

        // The header linear layout is for holding and scrolling the column of headers
        headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout headerScrollArea = new LinearLayout(this);
        headerScrollArea.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout vTable = new LinearLayout(this);
        vTable.setOrientation(LinearLayout.VERTICAL);

        // Make a layout to store the two table columns (row numbers and data)
        LinearLayout mainTable = new LinearLayout(this);
        mainTable.setOrientation(LinearLayout.HORIZONTAL);

        ScrollView mScroller = new ScrollView(this);
        mScroller.setScrollbarFadingEnabled(false);
        mScroller.setHorizontalFadingEdgeEnabled(false); // Disable edge fading

        // Add synchronized scroll views to main table
        headerScroll = new ObservableScrollView(this);
        headerScroll.setScrollbarFadingEnabled(false);
        dataScroll = new ObservableScrollView(this);
        dataScroll.setScrollbarFadingEnabled(false);

        // Each scroll view mirrors the other. scrollTo to a position already reached does not
        // report another scroll change, so the two listeners do not call each other forever.
        headerScroll.setScrollViewListener(new ScrollViewListener() {
            @Override public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                dataScroll.scrollTo(x, y);
            }
        });
        dataScroll.setScrollViewListener(new ScrollViewListener() {
            @Override public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                headerScroll.scrollTo(x, y);
            }
        });

        // Cell in upper left that doesn't correspond to a row or column
        cornerCell = new TextView(this);
        cornerCell.setWidth((int)(21*scale*density+.5f));
        cornerCell.setHeight((int)(30*scale * density + 0.5f));
        cornerCell.setBackgroundColor(ContextCompat.getColor(this, R.color.ghost));

        // Declare headerRow early for if there is data to add
        headerRow = new TableRow(this);

        headerScrollArea.addView(cornerCell);
        headerScrollArea.addView(headerScroll);
        headerScroll.addView(headerLayout);

        // Set views into main vertical table:
        dataScroll.addView(dataTable);
        vTable.addView(dataScroll);

        mainTable.addView(numberColumn);
        mainTable.addView(vTable);
        mScroller.addView(mainTable);

        // Help link under the toolbar:
        helpLink = new TextView(this);
        helpLink.setText(getString(R.string.help_importing));
        helpLink.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        helpLink.setPadding(2 * paddingUnit, 0, 2 * paddingUnit, 0);
        helpLink.setTextColor(ContextCompat.getColor(this, R.color.info));
        helpLink.setGravity(Gravity.CENTER_HORIZONTAL); // Center horizontally
        helpLink.setPadding(0, 3 * paddingUnit, 0, 0);

        helpLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=5hxUxRIqRrU")));
            }
        });

        // Title and instructions text:
        instructionText = new TextView(this);
        instructionText.setPadding(2*paddingUnit,2*paddingUnit,2*paddingUnit,paddingUnit);
        instructionText.setTextColor(ContextCompat.getColor(this, R.color.smoke));
        if(market.equals("Amazon")) {
            instructionText.setText(getString(R.string.csv_directions_amazon));
        } else {
            instructionText.setText(getString(R.string.csv_directions));
        }
        if(deviceType.equals("phone") || deviceType.equals("stablet")) {
            instructionText.setTextSize(15);
        } else {
            instructionText.setTextSize(16);
        }

        // Vertical padding for step items
        int stepPad = (int)(5 * scale);

        // Row for step 1: Copy data button
        step1Row = new LinearLayout(this);
        step1Row.setOrientation(LinearLayout.HORIZONTAL);
        step1Row.setPadding(stepPad, stepPad, stepPad, stepPad);
        TextView step1Text = new TextView(this);
        step1Text.setText(getString(R.string.step) + " 1: "); step1Text.setTextSize(15);
        pasteButton = new TextView(this);
        pasteButton.setTextSize(15); pasteButton.setTextColor(Color.WHITE); pasteButton.setTypeface(null, Typeface.BOLD);
        pasteButton.setText(" " + getString(R.string.paste).toUpperCase() + " ");
        pasteButton.setBackgroundColor(Color.rgb(150,150,150));
        pasteButton.setPadding(stepPad, stepPad, stepPad, stepPad);
        pasteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { pasteFromClipboard(); }
        });

        // Next step text
        nextStepText = new TextView(this);
        nextStepText.setText(getString(R.string.next_step));
        nextStepText.setTextColor(ContextCompat.getColor(this, R.color.smoke));
        if(deviceType.equals("phone") || deviceType.equals("stablet")) {
            nextStepText.setTextSize(15);
        } else {
            nextStepText.setTextSize(16);
        }

        step1Row.addView(step1Text); step1Row.addView(pasteButton);

        // Row for step 2: "Import" button
        step2Row = new LinearLayout(this);
        step2Row.setOrientation(LinearLayout.HORIZONTAL);
        step2Row.setPadding(stepPad, stepPad, stepPad, stepPad);
        TextView step2Text = new TextView(this);
        step2Text.setText(getString(R.string.step) + " 2: "); step2Text.setTextSize(15);
        importButton = new TextView(this);
        importButton.setTextSize(15); importButton.setTextColor(Color.WHITE); importButton.setTypeface(null, Typeface.BOLD);
        importButton.setText(" " + getString(R.string.import_roster).toUpperCase());
        importButton.setBackgroundColor(Color.rgb(150,150,150));
        importButton.setPadding(stepPad, stepPad, stepPad, stepPad);
        importButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapColumns();
                if(!dataLoaded) {
                    showToast(getString(R.string.no_data_for_import));
                } else {
                    if(headersValid) { // All headers are set
                        // A first name, last name or ID column must be mapped:
                        if(!columnMapped[0] && !columnMapped[1] && !columnMapped [2]) {
                            showAlert(ImportCSVView.this.getString(R.string.action_help), getString(R.string.must_map_two_for_import));
                        } else {
                            confirmImport();
                        }
                    } else {
                        showAlert(getString(R.string.action_help), getString(R.string.import_header_error));
                    }
                }
            }
        });

        step2Row.addView(step2Text); step2Row.addView(importButton);
        step2Row.setVisibility(View.GONE); nextStepText.setVisibility(View.GONE);

        int mapPad = (int)(4 * scale);
        // Option for different layouts based on screen width
        ScrollView displayScroll = new ScrollView(this);
        displayScroll.setScrollbarFadingEnabled(false);
        LinearLayout displayLeft = new LinearLayout(this);
        displayLeft.setOrientation(LinearLayout.VERTICAL);
        displayLeft.setLayoutParams(new LinearLayout.LayoutParams((int) (screenWidth * 2 / 5), ViewGroup.LayoutParams.WRAP_CONTENT));
        displayLeft.setPadding(mapPad, mapPad, mapPad, mapPad);
        LinearLayout displayRight = new LinearLayout(this);
        displayRight.setOrientation(LinearLayout.VERTICAL);
        displayRight.setPadding(mapPad, mapPad, mapPad, mapPad);

        LinearLayout displayPanel = new LinearLayout(this);
        displayPanel.setOrientation(LinearLayout.HORIZONTAL);
        displayScroll.addView(displayLeft);
        displayPanel.addView(displayScroll);
        displayPanel.addView(displayRight);

        // Narrow screens stack everything in one column. Wider ones put the steps in a scrolling
        // left pane two fifths of the screen wide and the table on the right.
        if(dpWidth<900) {
            mainLayout.addView(helpLink); // Help link under toolbar
            mainLayout.addView(instructionText); // Instruction label
            mainLayout.addView(step1Row); // Paste button
            mainLayout.addView(nextStepText); // "Next step" text
            mainLayout.addView(step2Row); // Import button
            mainLayout.addView(headerScrollArea); // Headers
            mainLayout.addView(mScroller); // Data table below the headers
        } else {
            displayLeft.addView(helpLink); // Help link under toolbar
            displayLeft.addView(instructionText); // Instruction label
            displayLeft.addView(step1Row); // Paste button
            displayLeft.addView(nextStepText); // "Next step" text
            displayLeft.addView(step2Row); // Import button
            displayRight.addView(headerScrollArea); // Headers
            displayRight.addView(mScroller); // Data table below the headers
            mainLayout.addView(displayPanel);
        }

        // If there is a saved instance, get the data from it:
        if(savedInstanceState!=null) {
            studentCount = savedInstanceState.getInt("studentNumber");
            columnCount = savedInstanceState.getInt("columnNumber");
            for (int i = 0; i < studentCount; i++) {
                // Populate the table with data:
                for (int j = 0; j < columnCount; j++) {
                    // Table row i is stored at csvData[i + 1], so row 0 of csvData is never
                    // filled. The key is "data" followed by i * 1000 and then j as text: i = 2, j
                    // = 3 gives "data20003", the same form onSaveInstanceState writes.
                    csvData[i + 1][j] = savedInstanceState.getString("data" + i * 1000 + j);
                }
            }
            if(fromAnotherApp) {
                dataLoaded = true;
                helpLink.setVisibility(View.GONE);
                step1Row.setVisibility(View.GONE); instructionText.setVisibility(View.GONE);
                nextStepText.setVisibility(View.VISIBLE);
                step2Row.setVisibility(View.VISIBLE);
            } else {
                dataLoaded = studentCount > 0;
                instructionText.setVisibility(View.GONE);
                nextStepText.setVisibility(View.VISIBLE);
                step2Row.setVisibility(View.VISIBLE);
            }
            // Restored counts start from old counts of zero, so every view is built again. The
            // headers must exist before their text is set below.
            buildCells();
            refreshTable();

            // Populate header TextViews from the saved instance
            for(int i = 0; i<columnCount; i++) {
                String currentHeader = savedInstanceState.getString("columnHeader" + i);
                headerCells[i].setText(currentHeader);
                // Only real selections turn green. A blank header keeps the red color from
                // buildCells.
                if (!currentHeader.equals("") && !currentHeader.equals(getString(R.string.select))) {
                    headerCells[i].setBackgroundColor(Color.rgb(197, 226, 109)); // Green for filled header
                }
            }

            syncColumnWidths();

        } else if(fromAnotherApp) {
            parseOtherAppData();
            dataLoaded = true;
            helpLink.setVisibility(View.GONE);
            step1Row.setVisibility(View.GONE); instructionText.setVisibility(View.GONE);
            nextStepText.setVisibility(View.VISIBLE);
            step2Row.setVisibility(View.VISIBLE);
            buildCells();
            refreshTable();
            syncColumnWidths();
        } else {
            buildCells();
        }

        setContentView(mainLayout);

    } // Close onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_import_csv, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("studentNumber", studentCount);
        outState.putInt("columnNumber", columnCount);
        for (int i = 0; i < columnCount; i++) {
            // An unset header saves as "" because its "select" text is only a hint.
            outState.putString("columnHeader" + i, headerCells[i].getText().toString());
        }
        for (int i = 0; i < studentCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                // The key must match the one read in onCreate: "data" + (i * 1000) + j, joined as
                // text, so i = 1, j = 4 gives "data10004". Values come from csvData[i + 1] because
                // table row i is stored one row down.
                outState.putString("data" + i * 1000 + j, csvData[i + 1][j]);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Headers are resized whenever focus changes, so they follow any change in the width of
        // the data columns.
        syncColumnWidths();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Method for mapping column number to student data categories:
    public void mapColumns() {
        String[] mapHeader = {getString(R.string.empty), getString(R.string.student_first_name),
                getString(R.string.student_last_name), getString(R.string.student_id),
                getString(R.string.student_email), getString(R.string.identifier_1),
                getString(R.string.identifier_2)};

        // Clears the mapped flags before recounting. The six student fields use only indexes 0 to
        // 5.
        for(int i = 0; i<29; i++) {
            columnMapped[i] = false;
        }

        headersValid = true;

        for(int j = 0; j<columnCount; j++) {
            // A header that was never chosen shows only the "select" hint and has empty text, so
            // it blocks the import. A header set to the "empty" label is allowed and its column is
            // ignored.
            if(headerCells[j].getText().toString().equals("")) {
                headersValid = false;

            } else if(!headerCells[j].getText().toString().equals(getString(R.string.empty))) {
                // k: 0 first name, 1 last name, 2 ID, 3 email, 4 and 5 identifiers
                // k determined by mapHeader value:
                for(int k = 0; k<6; k++) {
                    // mapHeader[0] is the "empty" label, so field k is compared with mapHeader[k +
                    // 1]. If two headers had the same label, the later column would win in
                    // columnIndex.
                    if(headerCells[j].getText().toString().equals(mapHeader[k+1])) { // Offset since 0 repeats "empty"
                        columnMapped[k] = true;
                        columnIndex[k] = j;
                    }
                }
            }
        }
    }

    // Methods used to build the table of grid cells:
    public void buildCells() {
        // For example, scale 2 gives cells 192 px wide and 108 px high, and a row-number column 48
        // px wide.
        int cellWidth = (int)(80*scale*density + 0.5f);
        int cellHeight = (int)(45*scale*density + 0.5f);
        int columnWidth = (int)(20*scale*density + 0.5f);

        // Build header cells
        if(columnCount>oldColumnCount) {
            for(int j = oldColumnCount; j<columnCount; j++) {
                headerCells[j] = new TextView(this);
                headerCells[j].setHeight(cellHeight);
                headerCells[j].setGravity(Gravity.CENTER); // Center the text vertically and horizontally
                headerCells[j].setHint(getString(R.string.select));
                headerCells[j].setTypeface(null, Typeface.BOLD);
                headerCells[j].setBackgroundColor(Color.rgb(248, 120, 120));
                headerCells[j].setTextColor(Color.BLACK);
                headerCells[j].setHintTextColor(Color.BLACK);

                // Bind clicks and long click
                headerCells[j].setId(j);
                headerCells[j].setOnClickListener(cellClickListener);
                headerCells[j].setOnLongClickListener(cellLongClickListener);

            }
        }

        // Build number cells
        if(studentCount>oldStudentCount) {
            for(int i = oldStudentCount; i< studentCount; i++) {
                rowNumbers[i] = new TextView(this);
                rowNumbers[i].setTextColor(ContextCompat.getColor(ImportCSVView.this, R.color.charcoal)); // Dark number
                rowNumbers[i].setBackgroundColor(ContextCompat.getColor(ImportCSVView.this, R.color.ghost));
                rowNumbers[i].setWidth(columnWidth);
                rowNumbers[i].setText((i+1)+"");
                rowNumbers[i].setTypeface(null, Typeface.BOLD);
                rowNumbers[i].setGravity(Gravity.CENTER);

                // Make numberRow using number cell
                numberRows[i] = new TableRow(this);
            }
        }

        // Build data cells
        if(studentCount>oldStudentCount) {
            for(int i = oldStudentCount; i< studentCount; i++) {
                dataRows[i] = new TableRow(this);
                for(int j = 0; j<columnCount; j++) {
                    cells[i][j] = new TextView(this);
                    cells[i][j].setTextColor(Color.BLACK);
                    cells[i][j].setBackgroundColor(0xFF99CCFF);
                    cells[i][j].setMinWidth(cellWidth);
                    cells[i][j].setGravity(Gravity.CENTER);
                }
            }
        }

        // When columns are added, only the new columns get new cells. The rows and the cells of
        // the old columns are reused: refreshTable empties the rows and re-adds the cells.
        if(columnCount>oldColumnCount) {
            for(int i = 0; i< studentCount; i++) {
                for(int j = oldColumnCount; j<columnCount; j++) {
                    cells[i][j] = new TextView(this);
                    cells[i][j].setTextColor(Color.BLACK);
                    cells[i][j].setBackgroundColor(0xFF99CCFF);
                    cells[i][j].setMinWidth(cellWidth);
                    cells[i][j].setGravity(Gravity.CENTER);
                }
            }
        }
    }

    // Long-touch to reset a column header
    View.OnLongClickListener cellLongClickListener = new View.OnLongClickListener() {
        @Override public boolean onLongClick(View viewClicked) {
            // Get column number
            int colNumber = viewClicked.getId();
            // A long press marks the column as deliberately unused. It turns green like a mapped
            // column and is ignored by mapColumns.
            headerCells[colNumber].setText(getString(R.string.empty)); // Empty header text
            headerCells[colNumber].setBackgroundColor(Color.rgb(197,226,109)); // Green
            return true;
        }
    };

    // Click listener for the column headers to map the column to a student field.
    View.OnClickListener cellClickListener = new View.OnClickListener() {
        public void onClick(View viewClicked) {
            int colNumber = viewClicked.getId(); // Get column number
            showColumnPicker(colNumber);
        }
    };

    // Parse data from another app
    public void parseOtherAppData() {
            String[] rows = otherAppData.split("\n"); // Split on rows

            // The old counts must be saved before the new ones are set. buildCells creates views
            // only for rows and columns past the old counts, and refreshTable detaches children
            // from the old rows.
            oldStudentCount = studentCount; oldColumnCount = columnCount;
            // The first and last comma-separated fields of each row are dropped: "x,Ann,Lee,y" has
            // 4 fields, so columnCount is 2 and only Ann and Lee are stored. The count comes from
            // the first row alone. Rows past maxClassSize - 1 and columns past maxColumns are left
            // out, as they have no place in the table.
            columnCount = Math.min((rows[0].split(",")).length - 2, maxColumns); // Save columnCount
            studentCount = Math.min(rows.length, maxClassSize - 1); // Set studentCount
            for(int row = 0; row < studentCount; row++) { // Iterate through rows
                String[] data = (rows[row].split(",")); // Split on commas
                for(int col= 1; col < data.length-1 && col <= maxColumns; col++) { // Iterate through column
                    csvData[row + 1][col - 1] = data[col];
                }
            }
    }

    // Paste from clipboard
    public void pasteFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Check if clipboard contains data
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
            // Reset csvData
            for(int i = 0; i<maxClassSize; i++) {
                for(int j = 0; j<maxColumns; j++) {
                    csvData[i][j] = "";
                }
            }

            // Get the clipboard data
            clipboardText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            // Split into rows using line separator with regex to not split inside quotations
            String[] rows = clipboardText.split("\n" + "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            // Table row i is stored at csvData[i + 1], so the table holds maxClassSize - 1 rows
            // and maxColumns columns; the rest of a larger paste is left out.
            int newStudentCount = Math.min(rows.length, maxClassSize - 1);
            // The column count comes from the first row only.
            int newColumnCount = Math.min((rows[0].split("\t")).length, maxColumns);
            // Same order as in parseOtherAppData: keep the previous counts first so buildCells
            // adds only the new rows and columns and refreshTable can detach the old ones.
            oldStudentCount = studentCount; oldColumnCount = columnCount;
            columnCount = newColumnCount; studentCount = newStudentCount;
            for(int i = 0; i<newStudentCount; i++) {
                String[] columns = (rows[i].split("\t"));
                for(int j = 0; j<columns.length && j<maxColumns; j++) {
                    csvData[i + 1][j] = columns[j];
                }
            }

            dataLoaded = true;

            instructionText.setVisibility(View.GONE);
            nextStepText.setVisibility(View.VISIBLE);
            step2Row.setVisibility(View.VISIBLE);

            buildCells();
            refreshTable();

            // Sync column widths
            syncColumnWidths();

            // On a Chromebook, a paste that yields a single row is taken as a sign that the data
            // was not copied correctly, and the user gets an alert.
            if(getPackageManager().hasSystemFeature("org.chromium.arc.device_management")
                    && studentCount==1) { // If Chromebook and form may not have been filled correctly...
                showAlert(getString(R.string.action_help), getString(R.string.csv_chromebook_error));
            }

        } else { // If the clipboard is empty or holds no text (an image, a link to a file):
            // Display help:
            showHelpDialog();
        }
    }

    /** Populate the table **/
    public void refreshTable() {
        // Create a table row parameter that will give rows some margins
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams();
        // The table backgrounds are black, so these margins show as grid lines between cells.
        rowParams.setMargins(2,1,2,1);

        // Clear all existing views:
        numberColumn.removeAllViews(); headerRow.removeAllViews();
        dataTable.removeAllViews(); headerLayout.removeAllViews();

        // Rows and cells are reused between refreshes, and a view can have only one parent. Each
        // previously attached row is emptied before its children are added again.
        for(int i = 0; i<oldStudentCount; i++) {
            numberRows[i].removeAllViews(); dataRows[i].removeAllViews();
        }

        // Add all views according to new values:
        for(int i = 0; i< studentCount; i++) {
            numberRows[i].addView(rowNumbers[i], rowParams);
            numberColumn.addView(numberRows[i], new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

        for(int j = 0; j<columnCount; j++) {
            headerRow.addView(headerCells[j], rowParams);
        }

        headerLayout.addView(headerRow);

        for(int i = 0; i< studentCount; i++) {
            for(int j = 0; j<columnCount; j++) {
                // Check to avoid null pointer exception:
                if(csvData[i+1][j]==null) {
                    csvData[i+1][j] = "";
                }
                cells[i][j].setText(csvData[i+1][j]);
                dataRows[i].addView(cells[i][j], rowParams);
            }
            dataTable.addView(dataRows[i], new
                    TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    // Method to manually specify data:
    public void showColumnPicker(int j) {
        // Create variables needed to access the columnNum:
        final int index = j;
        String[] columnMap = {getString(R.string.student_first_name), getString(R.string.student_last_name),
                getString(R.string.student_id), getString(R.string.student_email), getString(R.string.identifier_1),
                getString(R.string.identifier_2)};

        // Choices are joined with commas and split again, so none of the labels may contain a
        // comma. "Empty" is always offered first. A field already chosen by any column, including
        // this one, is left out, so no two columns can map to the same field.
        String columnMapString = getString(R.string.empty) + ",";
        int columnUsed;

        // Build a string list of the options remaining for mapping:
        for(int i =0; i<6; i++) {
            columnUsed = 0;

            for(int j2 = 0; j2<columnCount; j2++) {
                if(headerCells[j2].getText().toString().equals(columnMap[i])) {
                    columnUsed = 1;
                }
            }

            if(columnUsed==0) {
                columnMapString += columnMap[i] + ",";
            }
        }

        // Split the string into an array to pass to the dialog:
        String[] choices = columnMapString.split(",");

        /** Get the user's selection for the column **/
        AlertDialog.Builder builder = new AlertDialog.Builder(ImportCSVView.this);
        builder.setTitle(getString(R.string.options));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                headerCells[index].setText(choices[which]);
                headerCells[index].setBackgroundColor(Color.rgb(197,226,109));
            }
        });

        builder.show();
    }

    // Method to determine confirm import then import
    public void confirmImport() {
        // Options: the master list or the current class
        String[] classNames = {getString(R.string.add_to_master_list),
                GlobalVar.classList.get(GlobalVar.selection.classIndex).label};
        masterListOnly = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(ImportCSVView.this);
        builder.setTitle(getString(R.string.where_import));
        builder.setItems(classNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Choice 0 is the master list. It sets masterListOnly to true, which importStudents
                // reads as "do not add to the selected class".
                if(which==0) {
                    masterListOnly = true;
                }
                importStudents();
                finish();
            }
        });
        builder.show();
    }

    // Method to sync the width of the header cells:
    public void syncColumnWidths() {
        // Delay so the data cells have been measured
        Handler syncHandler = new Handler();
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sync the column width of header TextView with the data cell TextView for the first row
                for (int k = 0; k < columnCount; k++) {
                    headerCells[k].setWidth(cells[0][k].getWidth());
                }
            }
        }, 250);
    }

    // Method to show an error or instruction alert
    public void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void showHelpDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.action_help)).setMessage(getString(R.string.csv_help))
                .setCancelable(true).setPositiveButton(getString(R.string.watch_video), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int id) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.youtube.com/watch?v=MDs_37-CosM&t=1m35s")));
            }
        }).setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog helpDialog = alert.create();
        helpDialog.show();
    }


    // Method for original students import:
    public void importStudents() {
        // Clean up data and check if row has valid data.
        for(int i = 0; i< studentCount; i++) {

            String fName; String lName; String studentID;
            // Commas are removed from names and IDs and surrounding spaces are trimmed. Email and
            // the identifiers are only trimmed.
            if(columnMapped[0]) { fName = (csvData[i+1][columnIndex[0]].replace(",", "").trim()); } else { fName = ""; };
            if(columnMapped[1]) { lName = (csvData[i+1][columnIndex[1]].replace(",", "").trim()); } else { lName = ""; };
            if(columnMapped[2]) { studentID = (csvData[i+1][columnIndex[2]].replace(",", "").trim()); } else { studentID = ""; };

            // If none of their identifiers have data, skip them:
            if(!(fName+lName+studentID).equals("")) {
                /*** Assign all the custom fields */
                if(columnMapped[3]) { email = csvData[i+1][columnIndex[3]].trim(); } else { email = ""; };
                if(columnMapped[4]) { extra1 = csvData[i+1][columnIndex[4]].trim(); } else { extra1 = ""; };
                if(columnMapped[5]) { extra2 = csvData[i+1][columnIndex[5]].trim(); } else { extra2 = ""; };

                /*** Create the new students and add to master list and ref to the parent class list */
                if (GlobalVar.pendingRefs.size()<1999) {
                    // push() creates a new unique key on the device before anything is written.
                    // The same key is used for the master-list entry and the class reference.
                    String key = database
                            .getReference("users/" + auth.getUid() + "/masterList")
                            .push().getKey(); // Get key
                    ReportRow reportRow = new ReportRow(key, fName, lName, studentID); // Create ReportRow
                    reportRow.displayName = fName;
                    DatabaseReference refStudent = database.getReference("users/" + auth.getUid() + "/masterList/" + key); // Get the student reference
                    // Only fields that are not blank are written to the student record.
                    if (!fName.equals(""))
                        refStudent.child("fName").setValue(fName);
                    if (!lName.equals(""))
                        refStudent.child("lName").setValue(lName);
                    if (!studentID.equals(""))
                        refStudent.child("id").setValue(studentID);
                    if (!email.equals("")) {
                        reportRow.summary = email;
                        refStudent.child("sEmail").setValue(email);
                    }
                    GlobalVar.pendingRefs.add(reportRow); // Add to pending list

                    // Create a GradeRecord and push a reference to the student list
                    if (!masterListOnly) {
                        // The class gets new students only while it holds fewer than 200 records,
                        // the class size the student screens hold. Students past that limit still
                        // go to the master list.
                        if (GlobalVar.studentList.size() < 200) {
                            GradeRecord gradeRecord = new GradeRecord(key, fName, lName, studentID); // Create GradeRecord
                            gradeRecord.displayName = fName;
                            GlobalVar.studentList.add(gradeRecord); // Add to studentList list
                            // The class list stores the student key with the placeholder value
                            // "a". The student's details live under masterList.
                            database
                                    .getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.selection.classIndex).key + "/studentList")
                                    .child(key).setValue("a"); // Add a reference to the class' student list
                        }
                    }

                }
            }

        }

    }
}

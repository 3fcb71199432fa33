/*
 * Lets the user keep a list of grade labels, each with a minimum percentage, held in the shared
 * GlobalVar.selection.gradeScale list and shown in 30 rows built in advance. onCreate builds the
 * layout and then calls buildRows, updateRowVisibility and updateLabels in that order, because the
 * last two index the row arrays that buildRows fills. Tapping a row, choosing Edit in a row menu,
 * or tapping the add button opens showEditDialog. On OK, the dialog changes the shared list, sorts
 * it from highest to lowest score, writes a comma-joined string to Firebase at
 * users/{uid}/settings/gradeScale, and refreshes the rows. Delete removes an entry, writes the
 * same kind of string without sorting, and refreshes the rows the same way.
 */
package com.apps.ips.rubricscorer3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Activity for defining grade scale ranges and their associated scores.
 * Each grade (e.g., "A", "B", "C") has a minimum percentage threshold.
 * Users can add, edit, and delete grade entries up to 30 levels.
 * Changes are persisted to Firebase under users/{uid}/settings/gradeScale.
 */
public class SettingsGradeScale extends AppCompatActivity
{
	// UI Components
	LinearLayout scrollContentLayout, contentLayout, bottomBar;
	ScrollView scrollView;
	TextView leftHeader, rightHeader;
	/**
	 * Filled in onCreate with the theme's borderless selectable background, then reused as the
	 * ripple background for every row and menu icon.
	 */
	TypedValue outValue;
	/**
	 * Five density-scaled pixels; for example, a scale of 2.0 gives 10 px. Dialog padding and row
	 * padding are multiples of it.
	 */
	int dpMargin;

	// Android System
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	int storageMode = Activity.MODE_PRIVATE;

	// Layout
	int screenWidthDp, screenHeight, screenWidth, baseTextSize;

	// Screen
	String deviceType;
	/**
	 * Density factor read from the intent extras; dp sizes in this activity are multiplied by it
	 * to get pixels.
	 */
	float scale;

	// Database Variables
	FirebaseDatabase database;
	FirebaseAuth auth;

	// Decimal
	String decimalSeparator;

	// Grade List
	LinearLayout gradeList;
	/**
	 * Each array holds one entry per row slot, so slot x holds the views for the grade at list
	 * position x. The size of 30 matches the add button's limit and the 30-pass loops in buildRows
	 * and updateRowVisibility.
	 */
	LinearLayout[] rowWrappers = new LinearLayout[30];
	LinearLayout[] rowLayouts = new LinearLayout[30];
	TextView[] indexLabels = new TextView[30];
	TextView[] rangeLabels = new TextView[30];
	TextView[] scoreLabels = new TextView[30];
	android.widget.ImageView[] menuIcons = new android.widget.ImageView[30];

	// Globals
	GlobalVar globals = GlobalVar.getInstance();

	// Add Button
	FloatingActionButton addButton;


	/**
	 * Formats a score value using locale-specific decimal separator settings.
	 *
	 * @param score String representation of the score to format
	 * @return Formatted score string suitable for display
	 */

	public String formatNumber(String score)
	{
		// Picks separators from decimalSeparator: "." gives a style like 1,234.5, and any other
		// value gives 1.234,5.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		DecimalFormat form;

		// American style
		if (decimalSeparator.equals("."))
		{
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');
			form = new DecimalFormat("###,###.###", otherSymbols);
		}
		// Everyone else
		else
		{
			otherSymbols.setDecimalSeparator(',');
			otherSymbols.setGroupingSeparator('.');
			form = new DecimalFormat("###,###.###", otherSymbols);
		}

		form.setRoundingMode(RoundingMode.HALF_UP);
		// No minimum fraction digits, so whole numbers lose their trailing zero; for example, the
		// Double string "85.0" is shown as "85". Up to 8 fraction digits are kept, rounding half
		// up.
		form.setMinimumFractionDigits(0);
		form.setMaximumFractionDigits(8);
		form.setParseBigDecimal(true);
		String returnVal = "";

		try
		{
			// Parses the text exactly through BigDecimal before formatting; text that cannot be
			// parsed returns an empty string.
			returnVal = form.format(new BigDecimal(score));
		}
		catch (final NumberFormatException nfe)
		{
			return "";
		}

		return returnVal;
	}


	/**
	 * Shows a dialog for adding or editing a grade entry.
	 * Collects grade label and minimum score percentage.
	 *
	 * @param index The index of the grade to edit, or the size of the list for a new entry
	 */
	@SuppressLint("SetTextI18n")
	public void showEditDialog(int index)
	{
		// An index equal to the list size means a new entry, so both fields start empty; a smaller
		// index fills the fields from that entry.
		List<NamedScore> gradeScale = GlobalVar.selection.gradeScale;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.gradeScale));
		LinearLayout lay = new LinearLayout(SettingsGradeScale.this);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(dpMargin*3,dpMargin,dpMargin*3,dpMargin);

		// Grade
		final EditText text = new EditText(this);
		text.setSingleLine(true);
		text.setHint(getString(R.string.grade));

		if (index < gradeScale.size())
		{
			text.setText(gradeScale.get(index).label);
		}

		text.setWidth(100);
		text.setLines(1);
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		lay.addView(text);

		// Score
		final EditText text2 = new EditText(this);
		text2.setSingleLine(true);
		text2.setHint(getString(R.string.points));

		if (index < gradeScale.size())
		{
			// Prefills the score with the locale separator, such as "82,5", which the OK handler
			// turns back into a period before parsing.
			text2.setText(formatNumber(gradeScale.get(index).score.toString()));
		}

		text2.setWidth(100);
		text2.setLines(1);
		text2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// Only want to let people enter digits
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());

		// The default keyboard's identifier decides which input filter is attached to the score
		// field.
		String systemDefaultInputMethod = (android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD));

		// If not using the Samsung keyboard
		if (!systemDefaultInputMethod.contains("com.sec.android.inputmethod"))
		{
			// Limits typing to a minus sign, digits and the locale decimal separator.
			text2.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + dfs.getDecimalSeparator()));
		}
		// If using the Samsung keyboard
		else
		{
			// With that keyboard, the filter is not used; a watcher is added only when the locale
			// separator is a comma, and it rewrites typed periods.
			if (String.valueOf(dfs.getDecimalSeparator()).equals(","))
			{
				text2.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Calling setText here runs this watcher again, but both branches leave no
						// period in the text, so the second pass does nothing. For example, "8,5."
						// becomes "8,5", and "8.5" becomes "8,5".
						String typed = text2.getText().toString();

						// A period typed after a comma is dropped
						if (typed.endsWith(".") && typed.contains(","))
						{
							typed = typed.replace(".", "");
							typed = typed.replace(".", ",");
							// Set the text
							text2.setText(typed);
							// Puts the cursor back at the end, since setText would otherwise move
							// it.
							text2.setSelection(typed.length());
						}
						// Otherwise the period becomes the decimal comma
						else if (typed.contains("."))
						{
							typed = typed.replace(".", ",");
							text2.setText(typed);
							text2.setSelection(typed.length());
						}
					}

					@Override
					public void afterTextChanged(Editable s) {}
				});
			}
		}

		lay.addView(text2);

		builder.setView(lay);
		builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String gradeLabel = text.getText().toString();
				// Commas are removed because the saved string separates fields with commas; a
				// comma in a label would split it into extra fields.
				gradeLabel = gradeLabel.replace(",", "");
				gradeLabel = gradeLabel.replace("\n", "");
				String scoreText = text2.getText().toString();

				if (decimalSeparator.equals(","))
				{
					// Turns the comma separator into a period so that Double.parseDouble accepts
					// it; for example, "82,5" becomes "82.5".
					scoreText = scoreText.replace(",", ".");
				}

				scoreText = scoreText.replace("\n", "");

				try
				{
					// If the text cannot be parsed, for example an empty field, control jumps to
					// the catch block, which shows an error and leaves the list unchanged.
					Double score = Double.parseDouble(scoreText);
					// Set the scores node
					DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/settings/gradeScale");
					List<NamedScore> gradeScale = GlobalVar.selection.gradeScale;

					// If we're adding a grade
					if (index == gradeScale.size())
					{
						// Add new grade
						NamedScore newGrade = new NamedScore(gradeLabel, score);
						newGrade.score = score;
						gradeScale.add(newGrade);
					}
					// We're editing a grade
					else
					{
						gradeScale.get(index).label = gradeLabel;
						gradeScale.get(index).score = score;
					}

					// Sort scores from highest to lowest
					gradeScale.sort(new Comparator<NamedScore>()
					{
						@Override
						public int compare(NamedScore o1, NamedScore o2)
						{
							return Double.compare(o2.score, o1.score);
						}
					});

					// Update database
					String stringRepresentation = " ,";

					for (int x = 0; x < gradeScale.size(); x++)
					{
						stringRepresentation += gradeScale.get(x).label + ",";
						stringRepresentation += gradeScale.get(x).score + ",";
					}

					ref.setValue(stringRepresentation + " ");

					// Visibility is updated first so that the row count matches the list; then
					// every visible row's text is rewritten.
					updateRowVisibility();
					updateLabels();

					// Dismiss keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
				}
				catch(Exception e)
				{
					showAlert(getString(R.string.error),getString(R.string.error2));

					// Dismiss keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

					return;
				}
			}
		});

		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Dismiss keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
			}
		});

		builder.show();
		// Focuses the label field and forces the soft keyboard open so that typing can start at
		// once; each dialog button hides it again.
		text.requestFocus();
		InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}

	/**
	 * Builds the static UI structure with header and empty row containers.
	 */
	@SuppressLint("DefaultLocale")
	public void buildRows()
	{
		gradeList = new LinearLayout(this);
		gradeList.setOrientation(LinearLayout.VERTICAL);
		gradeList.setGravity(Gravity.CENTER_HORIZONTAL);

		// Column widths in pixels; the left header spans the index and range columns plus 2 px, so
		// the two headers line up with the row cells below.
		int rangeW = (int) (160 * scale) ;
		int scoreW = (int) (100 * scale) ;
		int indexW = (int) (40 * scale) ;

		leftHeader = new TextView(this);
		leftHeader.setText(getString(R.string.grades));
		leftHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize + 2);
		leftHeader.setTextColor(ContextCompat.getColor(this, 2131100480));
		leftHeader.setWidth(indexW + rangeW + 2);
		leftHeader.setGravity(Gravity.CENTER);
		leftHeader.setTypeface(null, Typeface.BOLD);

		rightHeader = new TextView(this);
		rightHeader.setText(getString(R.string.score));
		rightHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP,baseTextSize+2);
		rightHeader.setTextColor(ContextCompat.getColor(this, 2131100480));
		rightHeader.setWidth(scoreW);
		rightHeader.setGravity(Gravity.CENTER);
		rightHeader.setTypeface(null, Typeface.BOLD);

		LinearLayout headerRow = new LinearLayout(this);
		headerRow.setOrientation(LinearLayout.HORIZONTAL);
		headerRow.setGravity(Gravity.CENTER);
		headerRow.addView(leftHeader);
		headerRow.addView(rightHeader);

		// The header row goes outside the scroll view, so it stays fixed while the grade rows
		// scroll under it.
		contentLayout.addView(headerRow);
		contentLayout.addView(scrollView);
		scrollContentLayout.addView(gradeList);

		// One static row per slot for grades
		for (int x = 0; x < 30; x++)
		{
			// Wrapper for border
			rowWrappers[x] = new LinearLayout(this);
			rowWrappers[x].setGravity(Gravity.CENTER);
			rowWrappers[x].setBackgroundResource(R.drawable.feedback_edge);

			rowLayouts[x] = new LinearLayout(this);
			rowLayouts[x].setOrientation(LinearLayout.HORIZONTAL);
			rowLayouts[x].setGravity(Gravity.CENTER);
			rowLayouts[x].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rowLayouts[x].setClickable(true);
			rowLayouts[x].setBackgroundResource(outValue.resourceId);
			// The tag stores the slot offset by 400; rowClickListener subtracts 400 to get the
			// list index back.
			rowLayouts[x].setTag(x + 400);
			rowLayouts[x].setOnClickListener(rowClickListener);

			// Index number
			indexLabels[x] = new TextView(this);
			// The index label is 1-based, so slot 0 shows " 1.".
			indexLabels[x].setText(" " + (x + 1) + ".");
			indexLabels[x].setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize - 2);
			indexLabels[x].setWidth(indexW);
			indexLabels[x].setGravity(Gravity.CENTER);

			// Range label (e.g., "80%  ≤  B  <  90%")
			rangeLabels[x] = new TextView(this);
			rangeLabels[x].setWidth(rangeW);
			rangeLabels[x].setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
			rangeLabels[x].setGravity(Gravity.CENTER_HORIZONTAL);
			rangeLabels[x].setPadding(dpMargin, dpMargin*2, dpMargin, dpMargin*2);

			// Score label
			scoreLabels[x] = new TextView(this);
			scoreLabels[x].setPadding(dpMargin, dpMargin*2, dpMargin, dpMargin*2);
			scoreLabels[x].setWidth(scoreW);
			scoreLabels[x].setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
			scoreLabels[x].setGravity(Gravity.CENTER);

			// Popup menu button
			menuIcons[x] = new android.widget.ImageView(this);
			menuIcons[x].setImageResource(R.drawable.ic_more_vert);
			menuIcons[x].setPadding(dpMargin, dpMargin, dpMargin, dpMargin);
			menuIcons[x].setBackgroundResource(outValue.resourceId);
			menuIcons[x].setColorFilter(ContextCompat.getColor(this, R.color.dark_gray), android.graphics.PorterDuff.Mode.MULTIPLY);

			// A final copy of the loop counter, so each icon's listener keeps its own row index.
			final int rowIndex = x;
			menuIcons[x].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showRowMenu(menuIcons[rowIndex], rowIndex);
				}
			});

			indexLabels[x].setTextColor(ContextCompat.getColor(this, R.color.darker_gray));
			rangeLabels[x].setTextColor(ContextCompat.getColor(this, R.color.darker_gray));
			scoreLabels[x].setTextColor(ContextCompat.getColor(this, R.color.darker_gray));

			rowLayouts[x].addView(indexLabels[x]);
			rowLayouts[x].addView(rangeLabels[x]);
			rowLayouts[x].addView(scoreLabels[x]);
			rowLayouts[x].addView(menuIcons[x]);
			rowWrappers[x].addView(rowLayouts[x]);
			gradeList.addView(rowWrappers[x]);
		}
	}

	/**
	 * Shows a popup menu with Edit and Delete options for a grade row.
	 *
	 * @param anchor The view to anchor the popup menu to
	 * @param index The index of the grade in the list
	 */
	public void showRowMenu(View anchor, final int index)
	{
		PopupMenu popup = new PopupMenu(SettingsGradeScale.this, anchor);
		// The menu item ids are the array positions, so 0 means Edit and 1 means Delete.
		String[] menuItems = {getString(R.string.edit), getString(R.string.delete)};
		for (int i = 0; i < menuItems.length; i++)
		{
			popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems[i]);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				// Edit
				if (item.getItemId() == 0)
				{
					showEditDialog(index);
				}
				// Delete
				if (item.getItemId() == 1)
				{
					List<NamedScore> gradeScale = GlobalVar.selection.gradeScale;
					// Removing an entry keeps the order of the rest, so the list is not sorted
					// again before it is saved in the same " ,label,score, ... " form.
					gradeScale.remove(index);
					String stringRepresentation = " ,";
					for (int x = 0; x < gradeScale.size(); x++)
					{
						stringRepresentation += gradeScale.get(x).label + ",";
						stringRepresentation += gradeScale.get(x).score + ",";
					}
					DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/settings/gradeScale");
					ref.setValue(stringRepresentation + " ");

					// Hides the row slot that is no longer used and shifts the text of the later
					// entries up one row.
					updateRowVisibility();
					updateLabels();
				}
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Displays an alert dialog with the specified title and message.
	 *
	 * @param title The dialog title
	 * @param message The dialog message
	 */
	@SuppressLint("RestrictedApi")
	public void showAlert(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// A single button that only closes the dialog.
		builder.setPositiveButton(getString(2131886275), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{

			}
		});

		builder.show();
	}

	/**
	 * Updates the display labels for all grade rows based on current grade data.
	 */
	@SuppressLint("SetTextI18n")
	public void updateLabels()
	{
		List<NamedScore> gradeScale = GlobalVar.selection.gradeScale;

		// The top grade's range runs up to 100% inclusive; for example, A with 90 gives "90%  ≤  A
		// ≤ 100%".
		if (gradeScale.size() > 0)
		{
			rangeLabels[0].setText(formatNumber(gradeScale.get(0).score.toString()) + "%  ≤  " + gradeScale.get(0).label + "  ≤ 100%");
			scoreLabels[0].setText(formatNumber(gradeScale.get(0).score.toString()));
		}

		for (int x = 1; x < gradeScale.size(); x++)
		{
			// Every other row's upper bound is the previous entry's score, not included; for
			// example, B with 80 after A with 90 gives "80%  ≤  B  <  90%".
			rangeLabels[x].setText(formatNumber(gradeScale.get(x).score.toString()) + "%  ≤  " + gradeScale.get(x).label + "  <  " + formatNumber(gradeScale.get(x - 1).score.toString()) + "%");
			scoreLabels[x].setText(formatNumber(gradeScale.get(x).score.toString()));

			// If our new score is at least the previous score, highlight in red
			if (gradeScale.get(x).score >= gradeScale.get(x - 1).score)
			{
				scoreLabels[x].setTextColor(Color.RED);
			}
			else
			{
				scoreLabels[x].setTextColor(ContextCompat.getColor(this, 2131100480));
			}
		}
	}

	/**
	 * OnClickListener for grade row interactions.
	 */
	View.OnClickListener rowClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Turns the tag that buildRows set back into a list index; an index inside the list
			// opens the edit dialog filled with that entry.
			int index = (Integer) v.getTag() - 400;
			showEditDialog(index);
		}
	};

	/**
	 * Shows or hides grade rows based on how many grades exist.
	 */
	public void updateRowVisibility()
	{
		List<NamedScore> gradeScale = GlobalVar.selection.gradeScale;

		// Slots past the list size are set to GONE, so stale text left from deleted entries is
		// never shown.
		for (int x = 0; x < 30; x++)
		{
			if (x < gradeScale.size())
			{
				rowWrappers[x].setVisibility(View.VISIBLE);
			}
			else
			{
				rowWrappers[x].setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Edge-to-edge is turned on before the layout is built; the two inset listeners below then
		// move the toolbar and the bottom bar away from the system bars.
		EdgeToEdge.enable(this); // Edge-to-edge layout
		super.onCreate(savedInstanceState);

		outValue = new TypedValue();
		// Resolves the ripple background once; buildRows reads its resourceId for every row.
		this.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

		// Initialize Firebase
		database = FirebaseDatabase.getInstance();
		auth = FirebaseAuth.getInstance();

		// Get internal storage
		prefs = getSharedPreferences("UserDB",storageMode);
		prefsEditor = prefs.edit();

		Bundle extras = getIntent().getExtras();
		// The intent must carry "scale" and "deviceType"; both are used below to size views and to
		// decide the orientation lock.
		scale = extras.getFloat("scale");
		deviceType = extras.getString("deviceType");
		// The default locale's decimal separator, stored as a one-character string and used both
		// to format and to parse scores.
		decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "";

		Display display;

		Point size = new Point();
		display = getWindowManager().getDefaultDisplay();
		display.getSize(size);

		screenWidth = size.x;
		screenHeight = size.y;

		screenWidthDp = (int)(screenWidth/scale);

		baseTextSize = 16;

		// Phones are locked to portrait; only the two tablet device types may rotate.
		if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		dpMargin = (int)(scale*5);

		// Make the main linear layout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		Toolbar toolbar = new Toolbar(this);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		this.setSupportActionBar(toolbar);
		toolbar.setTitle("");
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setTitle(getString(R.string.enter_details));
		// Move toolbar below the status bar
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) ->
		{
			Insets m = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
			Log.e("TAP4",""+m.top);
			Insets n = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
			Log.e("TAP4",""+n.bottom);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = m.top;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});
		// Set menu icon color to dark gray
		final android.graphics.drawable.Drawable overflowDrawable = toolbar.getOverflowIcon();
		if (overflowDrawable != null)
		{
			android.graphics.drawable.Drawable mutableDrawable = DrawableCompat.wrap(overflowDrawable);
			DrawableCompat.setTint(mutableDrawable.mutate(), Color.DKGRAY);
			toolbar.setOverflowIcon(mutableDrawable);
		}
		mainLayout.addView(toolbar);

		// The scroll view is not added here; buildRows adds the header row and then this scroll
		// view to contentLayout.
		scrollView = new ScrollView(SettingsGradeScale.this);
		contentLayout = new LinearLayout(this);
		contentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		scrollContentLayout = new LinearLayout(this);
		scrollContentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		scrollContentLayout.setOrientation(LinearLayout.VERTICAL);

		scrollView.addView(scrollContentLayout);
		mainLayout.addView(contentLayout);

		// Set bottomBar layout
		bottomBar = new LinearLayout(this);
		bottomBar.setOrientation(LinearLayout.HORIZONTAL);
		bottomBar.setGravity(Gravity.BOTTOM | Gravity.END);
		bottomBar.setPadding(dpMargin, 0, 0, 0);
		// Move bottombar layout above navbar
		ViewCompat.setOnApplyWindowInsetsListener(bottomBar, (v, windowInsets) ->
		{
			Insets n = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.bottomMargin = n.bottom;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		// Add button
		LinearLayout.LayoutParams parmsBtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		parmsBtn.setMargins(dpMargin*2, dpMargin*2, dpMargin*2, dpMargin*3);
		parmsBtn.gravity = Gravity.BOTTOM;

		addButton = new FloatingActionButton(this);
		Drawable newImage = getDrawable(R.drawable.ic_add_circle);
		addButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primary)));
		newImage.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
		addButton.setImageDrawable(newImage);
		addButton.setLayoutParams(parmsBtn);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				List<NamedScore> gradeScale = GlobalVar.selection.gradeScale;

				// Only allow 30 entries
				if (gradeScale.size() < 30)
				{
					// Passing the current size tells showEditDialog to create a new entry instead
					// of editing one.
					showEditDialog(gradeScale.size());
				}
				else
				{
					showAlert(getString(R.string.error),getString(R.string.tooManyGrades));
				}
			}
		});

		// Add button to layout
		bottomBar.addView(addButton);

		// Add views to frame layout
		FrameLayout topLayout = new FrameLayout(this);
		topLayout.addView(mainLayout);
		topLayout.addView(bottomBar);

		// These must run after contentLayout and scrollContentLayout exist, and in this order:
		// rows first, then visibility, then text.
		buildRows();
		updateRowVisibility();
		updateLabels();

		setContentView(topLayout);
	}

	/**
	 * Handles toolbar back/home navigation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's up arrow closes this screen; changes have already been written on each OK
		// or Delete.
		switch (item.getItemId())
		{
			case android.R.id.home:
				// app icon in action bar clicked; close this screen.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}

package com.apps.ips.rubricscorer3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.gmail.Gmail;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import widgets.ObservableScrollView;
import widgets.ScrollViewListener;

/**
 * Main screen: builds the rubric grid, toolbars, floating buttons and footer in code on top of the
 * XML layout, and routes taps to the editing and selection screens.
 */
public class MainActivity extends AppCompatActivity {

	// Declare the variables used in the program. They are declared here so the scope will be the whole class.
	static List<StudentScores> studentScores = new ArrayList<StudentScores>();
	final JsonFactory jsonFactory;
	private static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
	GoogleAccountCredential accountCredential;
	GoogleAccountCredential classroomCredential;
	Gmail gmailService;
	GlobalVar globalVar;
	String accountType = "Google";
	Classroom classroomService;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * The purchase and subscription alerts in the click handlers all require busy to be false, so
	 * busy being true skips them.
	 */
	boolean busy = false, busy2, includePhotos, editMode, dirty = false;
	String decimalSeparator, deviceType;
	float density;
	/**
	 * maxRows stays at 10 or less because of how the grid cell tags are built.
	 */
	int baseTextSize, basePadding, screenWidth, screenWidth2, screenHeight2, availableHeight, columnCount = 3, maxStudents = 20, maxRows = 10, prefsMode;
	int[] columnWidths;
	LinearLayout contentLayout2, contentLayout3, contentLayout4, gridBottomRow, actionRow, detailRow, addStudentRow, gridLayout, criteriaLayout, criteriaFrame, bottomLayout, buttonLayout, footerLayout, rowLayouts2Box, chartRow, rowContainer, dataLayout, headerLayout2, titleBox, bottomBar, rowHeaderColumn;
	LinearLayout[] cellLayouts, rowLayouts, rowLayouts2, cellLayouts2;
	LinearLayout[][] cellGrid, cellInnerGrid;
	TextView titleText, noStudentsText, commentsText, addLabelText, addStudentText;
	TextView[] cellTitles, cellSubtitles, cellScores, rowTitles, rowSubtitles, addSlotLabels, rowButtons;
	TextView[][] cellTexts;
	LinearLayout fabOverlay;
	TypedValue typedValue;
	MaterialButton classButton, rubricButton, studentButton;
	ExtendedFloatingActionButton actionFab;
	ImageView arrowIcon, arrowRight, arrowLeft, classOptionsIcon;
	BottomNavigationView bottomNav;
	Toolbar toolbar;
	/**
	 * Scroll y in pixels at the last hide or show of the action FAB.
	 */
	int counter = 0;
	/**
	 * Fixed capacity of 20 entries.
	 */
	String[] labels = new String[20];
	double[] scores = new double[20];

	private Animation animSlideInLeft, animSlideInRight, animSlideOutLeft, animFadeIn, animFadeOut, animScaleIn;

	private ObservableScrollView adapter;
	private ObservableScrollView pendingResponse;
	NestedScrollView scrollView;

	View.OnClickListener rubricClickListener, addClickListener;
	long lastBackupTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the window lays out behind the system bars. The inset
		// listener on the toolbar below depends on this.
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		// From API 33 back gestures go through OnBackInvokedDispatcher at default priority 0.
		// Older versions use the AndroidX dispatcher. Both paths end in handleBack().
		if (Build.VERSION.SDK_INT >= 33) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new OnBackInvokedCallback() {
				@Override
				public void onBackInvoked() {
					handleBack();
				}
			});
		}
		else {
			// The callback is tied to this activity's lifecycle and created enabled, so back
			// always reaches handleBack() while the activity is started.
			getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					handleBack();
				}
			});
		}

		// The cast only succeeds when the application object is a GlobalVar. Any other application
		// class throws ClassCastException here.
		globalVar = ((GlobalVar) getApplicationContext()) ;
		globalVar.setPurchased(busy);
		globalVar.setSubscribed(false);
		accountType = globalVar.getStore();
		// selection is static and is replaced every time onCreate runs, including when the
		// activity is recreated.
		GlobalVar.selection = new RubricSettings(accountType);

		// prefsMode is never assigned before this line, so it is 0, which is MODE_PRIVATE.
		prefs = getSharedPreferences("UserDB", prefsMode);
		prefsEditor = prefs.edit();
		// Reads 0 when no backup time has been stored yet.
		lastBackupTime = prefs.getLong("lastBackupTimeMS", 0);

		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());
		// A stored "dseparator" overrides the locale. Otherwise the locale's separator is used as
		// a one-character string, for example "," in a German locale.
		decimalSeparator = prefs.getString("dseparator", dfs.getDecimalSeparator() + "");

		typedValue = new TypedValue();
		// Retrieves and saves the standard selectableItemBackground style in
		// typedValue
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

		// Many animations used by the program are retrieved here.
		animSlideInLeft = AnimationUtils.loadAnimation(getApplicationContext(), 2130772011);
		animSlideInRight = AnimationUtils.loadAnimation(getApplicationContext(), 2130772009);
		animSlideOutLeft = AnimationUtils.loadAnimation(getApplicationContext(), 2130772010);
		animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), 2130772014);
		animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), 2130772012);
		animScaleIn = AnimationUtils.loadAnimation(getApplicationContext(), 2130772013);

		accountCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(gmailScopes))
				.setBackOff(new ExponentialBackOff());
		classroomCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(classroomScopes))
				.setBackOff(new ExponentialBackOff());

		createFolders();
		// dirty is false when declared, so the default class is created only if a call earlier in
		// onCreate, such as createFolders(), has set it.
		if (dirty) {createDefaultClass();}

		// Record the scale factor between dp and screen pixel sizes, and compute screen sizes in dps.
		density = getResources().getDisplayMetrics().density;
		// 5 dp in pixels. For example, density 2.0 gives 10 px.
		basePadding = (int) (5 * density);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth2 = size.x;
		screenHeight2 = size.y;
		// Screen sizes are converted to dp so the width thresholds below hold across densities.
		// For example, 1080 px at density 2.625 gives 411 dp.
		screenWidth = (int) (screenWidth2 / density);
		availableHeight = (int) (screenHeight2 / density);

		if (screenWidth < 720) {
			baseTextSize = 10;
		} else {baseTextSize = 11;}  // This will be the smallest size text in the program. Other text is measured proportional to it.

		// Determine the device type from the shorter side of the real display size in dps.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		// Despite the names, these hold sizes in dp. The real metrics include the system bars,
		// unlike the size read above.
		int shortDpi = (int) (metrics.widthPixels/density);
		int longDpi = (int) (metrics.heightPixels/density);
		if(shortDpi > longDpi) {
			shortDpi = longDpi; 	// Put smaller size in shortDpi variable in case in horizontal orientation.
		}

		// Thresholds on the shorter side: below 480 dp is "phone", 480 to 719 dp is "mtablet", and
		// 720 dp or more is "ltablet". For example, 1200 x 1920 px at density 2 gives 600 dp, so
		// "mtablet". The result is passed as the "deviceType" extra to other screens.
		if (shortDpi<480) {deviceType = "phone";}
		else { if (shortDpi<720) {deviceType="mtablet";}
		else {deviceType="ltablet";}}


		initColorPalette();

		// The section below sets up the main GUI for the program.
		setContentView(2131492921);

		gridBottomRow = (LinearLayout) findViewById(R.id.gridBottomRow);
		gridBottomRow.setOrientation(LinearLayout.VERTICAL);
		gridBottomRow.setGravity(Gravity.CENTER_HORIZONTAL);
		gridBottomRow.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));

		// The code below initializes the bottom navigation bar.
		bottomNav = (BottomNavigationView)findViewById(R.id.bottom_nav);
		bottomNav.setBackgroundColor(ContextCompat.getColor(this, 2131099735));
		bottomNav.setElevation(20);
		bottomNav.inflateMenu(2131623938);
		// Making the group non-checkable and returning false for the arrow items keeps neither
		// item highlighted after a tap.
		bottomNav.getMenu().setGroupCheckable(0, false, true);
		bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected( MenuItem item) {
				switch (item.getItemId()) {
					case (R.id.backStudent):
						// Going back is allowed only while selectedIndex is above 0. At the first
						// position a message is shown instead.
						if (GlobalVar.selection.selectedIndex > 0) {
							previousStudent();
						}
						else {
							showMessage(getString(2131886102), MainActivity.this.getString(2131886374));
						}
						return false;
					case (R.id.forwardStudent):
						// Going forward is allowed only while selectedIndex is below the last
						// index of GlobalVar.criteria. At the end a message is shown.
						if (GlobalVar.selection.selectedIndex < GlobalVar.criteria.size()-1) {
							nextStudent();
						}
						else {
							showMessage(getString(2131886102), MainActivity.this.getString(2131886461));
						}
						return false;
				}

				return true;
			}
		});

		// The section below sets up the program's action bar.
		toolbar = (Toolbar) findViewById(R.id.toolbar);  // Setup the toolbar for the main screen.
		toolbar.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		setSupportActionBar(toolbar);
		toolbar.setTitle("");
		n().u(false);
		toolbar.setElevation(10);

		// Push the toolbar below the system bars.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
			Insets systemBars = windowInsets.f(WindowInsetsCompat.Type.e());
			Log.e("TAP4",systemBars.b+"");
			Log.e("TAP4",windowInsets.f(WindowInsetsCompat.Type.d()).d+"");
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.topMargin = systemBars.b;
			v.setLayoutParams(mlp );
			return WindowInsetsCompat.CONSUMED;
		});

		criteriaFrame = (LinearLayout) findViewById(R.id.criteriaLayout);
		criteriaFrame.setOrientation(LinearLayout.VERTICAL);
		criteriaFrame.setGravity(Gravity.CENTER);
		criteriaFrame.setBackgroundColor(0);

		// The overlay that holds the add rubric and add student buttons.
		fabOverlay = (LinearLayout) findViewById(R.id.headerLayout);
		fabOverlay.setOrientation(LinearLayout.VERTICAL);
		fabOverlay.setGravity(Gravity.END|Gravity.BOTTOM);
		fabOverlay.setClipToPadding(false);  // Prevents clipping on top
		fabOverlay.setClipChildren(false);  // Prevents clipping on top

		fabOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				if (editMode) {
					editMode = false;
					dismissEditOverlay();
				}
			}
		});
		// setOnClickListener above made the overlay clickable, so this call must stay after it.
		// While the overlay is not clickable, taps go to the views beneath it. Edit mode turns
		// clicking back on.
		fabOverlay.setClickable(false);

		// This section creates the new rubric row button in the interface.
		actionRow = new LinearLayout(this);
		actionRow.setOrientation(LinearLayout.HORIZONTAL);
		actionRow.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		if (screenWidth>720) {
			actionRow.setPadding(basePadding, basePadding, 5*basePadding, 6*basePadding);}
		else {actionRow.setPadding(basePadding, basePadding, 3*basePadding, 3*basePadding);}

		actionRow.setClipChildren(false);  // Prevents clipping on leading item.
		actionRow.setClipToPadding(false);  // Prevents clipping on leading item.
		actionRow.setClickable(false);

		actionFab = new ExtendedFloatingActionButton(this);
		actionFab.setText(getString(2131886360));  // Set the text for this extended FAB button.
		Drawable fArcTop = getDrawable(2131231010);
		actionFab.setTextColor(Color.WHITE);
		fArcTop.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		actionFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, 2131099728)));
		actionFab.setIcon(fArcTop);
		actionFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode a tap closes the overlay and opens EditRubric with rubricInt -1 and
				// an empty rubricMasterId. That is blocked by an alert when not subscribed, busy
				// is false and minIndex is nonzero.
				if (editMode) {
					dismissEditOverlayAndReset();
					if (globalVar.isSubscribed() == false && busy == false && GlobalVar.selection.minIndex != 0) {
						showAlert(getString(2131886102), MainActivity.this.getString(2131886572));
						return;
					}
					Intent intent = new Intent(MainActivity.this, EditRubric.class);
					intent.putExtra("scale", density);
					intent.putExtra("deviceType", deviceType);
					intent.putExtra("market", accountType);
					intent.putExtra("rubricInt", -1);
					intent.putExtra("rubricMasterId", "");
					startActivity(intent);
				}
				else {
					// With more than five entries in GlobalVar.criteria the overlay step is
					// skipped and the editor opens directly, behind the same gate. With five or
					// fewer, the first tap only enters edit mode.
					if (GlobalVar.criteria.size() > 5) {
						if (globalVar.isSubscribed() == false && busy == false && GlobalVar.selection.minIndex != 0) {
							showAlert(getString(2131886102), MainActivity.this.getString(2131886572));
							return;
						}
						Intent intent = new Intent(MainActivity.this, EditRubric.class);
						intent.putExtra("scale", density);
						intent.putExtra("rubricInt", -1);
						intent.putExtra("rubricMasterId", "");
						intent.putExtra("deviceType", deviceType);
						intent.putExtra("market", accountType);
						startActivity(intent);
						return;
					}
					editMode = true;
					fabOverlay.setClickable(true);
					fabOverlay.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099651));
					updateButtons();
				}
			}});



		addLabelText = new TextView(this);
		addLabelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		addLabelText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		addLabelText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		addLabelText.setText(getString(2131886360));
		// The colour is chosen once, at creation. Later changes to the purchase or subscription
		// state do not recolour this label here.
		if (globalVar.isPurchased() == false && globalVar.isSubscribed() == false && GlobalVar.selection.minIndex != 0) {
			addLabelText.setTextColor(ContextCompat.getColor(this, 2131099737));
		} else {addLabelText.setTextColor(ContextCompat.getColor(this, 2131100480));}
		addLabelText.setPadding(basePadding, basePadding, basePadding, basePadding);
		addLabelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside edit mode the first tap only opens the overlay. A second tap, now in
				// edit mode, goes to EditRubric behind the same gate as the FAB.
				if (editMode) {
					dismissEditOverlayAndReset();
					if (globalVar.isSubscribed() == false && busy == false && GlobalVar.selection.minIndex != 0) {
						showAlert(getString(2131886102), MainActivity.this.getString(2131886572));
						return;
					}
					Intent intent = new Intent(MainActivity.this, EditRubric.class);
					intent.putExtra("scale", density);
					intent.putExtra("deviceType", deviceType);
					intent.putExtra("market", accountType);
					intent.putExtra("rubricInt", -1);
					intent.putExtra("rubricMasterId", "");
					startActivity(intent);
				}
				else {
					editMode = true;
					fabOverlay.setClickable(true);
					fabOverlay.setBackgroundColor(getResources().getColor(2131099669));
					updateButtons();
					return;
				}
			}
		});

		TextView centerText = new TextView(this);
		centerText.setText("");
		centerText.setPadding(0,0,5*basePadding,0);

		actionRow.addView(addLabelText);
		actionRow.addView(centerText);
		actionRow.addView(actionFab);

		addStudentRow = new LinearLayout(this);
		addStudentRow.setOrientation(LinearLayout.HORIZONTAL);
		addStudentRow.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		if (screenWidth > 720) {
			addStudentRow.setPadding(basePadding, basePadding, 6*basePadding, basePadding*4);
		}
		else {addStudentRow.setPadding(basePadding, 0, 4*basePadding, basePadding*4);}

		addStudentRow.setClipToPadding(false);  // Prevents clipping on top
		addStudentRow.setClipChildren(false);  // Prevents clipping on top
		// The listener set just below turns clicking back on, so the row ends up clickable and a
		// tap anywhere on it opens ManageStudents.
		addStudentRow.setClickable(false);

		addStudentRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissEditOverlayAndReset();
				Intent intent = new Intent(MainActivity.this, ManageStudents.class);
				intent.putExtra("deviceType", deviceType);
				intent.putExtra("market", accountType);
				startActivity(intent);
			}
		});

		FloatingActionButton fab2 = new FloatingActionButton(this);
		Drawable fArc = getDrawable(2131231011);
		fArc.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131100480), PorterDuff.Mode.MULTIPLY);
		fab2.setImageDrawable(fArc);
		fab2.setSize(FloatingActionButton.SIZE_MINI);
		// The mini FAB has no listener and does not take clicks, so a tap on it passes up to
		// addStudentRow's listener.
		fab2.setClickable(false);

		addStudentText = new TextView(this);
		addStudentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		addStudentText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		addStudentText.setTextColor(ContextCompat.getColor(this, 2131100480));

		fab2.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, 2131099730)));
		addStudentText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		addStudentText.setText(getString(2131886359));
		addStudentText.setPadding(basePadding, basePadding, basePadding, basePadding);
		addStudentText.setElevation(3);

		TextView centerText2 = new TextView(this);
		centerText2.setText("");
		centerText2.setPadding(0,0,6*basePadding,0);

		addStudentRow.addView(addStudentText);
		addStudentRow.addView(centerText2);
		addStudentRow.addView(fab2);

		detailRow = new LinearLayout(this);
		detailRow.setOrientation(LinearLayout.HORIZONTAL);
		detailRow.setGravity(Gravity.END|Gravity.BOTTOM);
		detailRow.addView(addStudentRow);

		fabOverlay.addView(detailRow);
		fabOverlay.addView(actionRow);

		// INVISIBLE keeps their space in the layout, so the FAB does not shift when these appear
		// in edit mode.
		addLabelText.setVisibility(View.INVISIBLE);
		addStudentRow.setVisibility(View.INVISIBLE);

		scrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);
		scrollView.setBackgroundColor(0);
		// Hide the add rubric button when scrolling down and show it again when scrolling up.
		scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView view, int x, int y, int xx, int yy) {
				// counter holds the scroll y where the FAB last changed state. It takes a 40-pixel
				// move away from that point to toggle again, so small jitters do nothing. For
				// example, from counter 0, y = 50 hides the FAB and sets counter to 50. A later y
				// = 5 gives -45 and shows it again.
				if (y - counter > 40) {
					actionFab.hide();
					counter = y;
				}
				else {
					if (y - counter < -40) {
						actionFab.show();
						counter = y;
					}
				}
			}
		});


		int cellWidth, criteriaCellHeight, criteriaCellTitleHeight, criteriaCellDescHeight, criteriaCellScoreHeight;

		int paddingBox = (int) (10 * density);

		adapter = new ObservableScrollView(MainActivity.this);
		adapter.setScrollbarFadingEnabled(true);
		adapter.setPadding(0, 0, paddingBox, 0);
		adapter.setHorizontalScrollBarEnabled(false);
		pendingResponse = new ObservableScrollView(MainActivity.this);
		pendingResponse.setScrollbarFadingEnabled(false);
		pendingResponse.setPadding(0, 0, paddingBox, 0);

		// Keep the two scroll views scrolled together.
		adapter.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView view,int l,int t,int ll,int tt){
				// View.scrollTo only reports a change when the position actually moves, so these
				// two mutual listeners stop after one round instead of looping.
				getPendingResponse(MainActivity.this).scrollTo(l, t);
			}
		});

		pendingResponse.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView view,int l,int t,int ll,int tt){
				getPendingRequest(MainActivity.this).scrollTo(l, t);
			}
		});

		bottomLayout = new LinearLayout(this);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		criteriaLayout = new LinearLayout(this);
		criteriaLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Set some cell width values that will be used in the grid drawing.
		cellWidth = (int) (100 * density);
		if (screenWidth > 700) {cellWidth = (int) (140 * density	);}
		if (screenWidth > 1000) {cellWidth = (int) (160 * density);}

		criteriaCellTitleHeight = (int) (35 * density);
		criteriaCellScoreHeight = (int) (25 * density);
		criteriaCellHeight = (int) (90 * density);
		// 90 - 35 - 25 leaves 30 dp, so title, description and score together fill the 90 dp
		// criteria cell exactly.
		criteriaCellDescHeight = criteriaCellHeight - criteriaCellTitleHeight - criteriaCellScoreHeight;


		// The section below sets up the header in the upper left-hand corner of the grid.
		headerLayout2 = new LinearLayout(this);
		headerLayout2.setOrientation(LinearLayout.VERTICAL);
		headerLayout2.setLayoutParams(new LinearLayout.LayoutParams(cellWidth, criteriaCellHeight));
		headerLayout2.setGravity(Gravity.CENTER);  // Centers the text and buttons.


		// The container holding the text size buttons is created below.
		int pentagonHeight = (int) (30 * density);

		LinearLayout pentagonContainer = new LinearLayout(this);
		pentagonContainer.setOrientation(LinearLayout.HORIZONTAL);
		pentagonContainer.setBackgroundResource(2131231052);
		pentagonContainer.setElevation(5);
		// Three quarters of a cell, in integer pixels. A 100 dp cell at density 2 gives 150 px.
		pentagonContainer.setLayoutParams(new LinearLayout.LayoutParams((int) (cellWidth*3/4), pentagonHeight));
		pentagonContainer.setGravity(Gravity.CENTER);
		pentagonContainer.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099734), PorterDuff.Mode.MULTIPLY);

		ImageView decreaseTextButton = new ImageView(this);
		decreaseTextButton.setImageResource(2131230918);
		decreaseTextButton.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099741), PorterDuff.Mode.MULTIPLY);
		decreaseTextButton.setPadding(0,basePadding,basePadding,basePadding);
		decreaseTextButton.setClickable(true);
		decreaseTextButton.setBackgroundResource(typedValue.resourceId );
		decreaseTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {

				// The other text sizes are set as offsets from baseTextSize, so each tap shifts
				// them all by one step through updateTextSizes().
				baseTextSize--;
				updateTextSizes();
			}
		});


		ImageView increaseTextButton = new ImageView(this);
		increaseTextButton.setImageResource(2131230919);
		increaseTextButton.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099741), PorterDuff.Mode.MULTIPLY);
		increaseTextButton.setPadding(basePadding,basePadding,0,basePadding);
		increaseTextButton.setClickable(true);
		increaseTextButton.setBackgroundResource(typedValue.resourceId );
		increaseTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {

				baseTextSize++;
				updateTextSizes();
			}
		});

		pentagonContainer.addView(decreaseTextButton);
		pentagonContainer.addView(increaseTextButton);

		LinearLayout arrowContainer = new LinearLayout(this);
		arrowContainer.setPadding(basePadding, basePadding, basePadding, 0);
		arrowContainer.setClipToOutline(true);
		arrowIcon = new ImageView(this);
		arrowIcon.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, criteriaCellHeight));

		arrowContainer.addView(arrowIcon);
		headerLayout2.addView(arrowContainer);

		// Create the master title text header.
		titleBox = new LinearLayout(this);
		titleBox.setBackgroundResource(2131230843);

		int colorVal = Color.rgb(63, 108, 174);
		int colorInt2 = colorVal & 0xffffff;
		int colorInt3;

		// Masking drops the alpha, and a six-digit string parses back as fully opaque. rgb(63,
		// 108, 174) becomes "#3F6CAE". The MULTIPLY filter then tints the background drawable with
		// it.
		String hex = String.format("#%06X", colorInt2 & 0xffffff); // Get the color as a hex string.
		titleBox.getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);
		titleText = new TextView(this);
		titleText.setText(getString(2131886209));
		titleText.setTextColor(Color.WHITE);
		titleText.setHeight(criteriaCellHeight);
		titleText.setPadding(basePadding, basePadding, basePadding, basePadding);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
		titleText.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		titleText.setTypeface(null, Typeface.BOLD);
		titleBox.addView(titleText);

		// This loop creates the cells for the criteria row near the top of the grid.
		for (int i=0; i< maxRows; i++) {
			cellLayouts[i] = new LinearLayout(this);
			cellLayouts[i].setOrientation(LinearLayout.VERTICAL);
			cellLayouts[i].setBackgroundResource(2131230843);

			colorVal = Color.rgb(63, 108, 174);
			colorInt2 = colorVal & 0xffffff;

			hex = String.format("#%06X", colorInt2 & 0xffffff); // Get the color as a hex string.
			cellLayouts[i].getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);

			final int int_i = i;

			cellLayouts[i].setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Notes are stored with "#!" for line breaks and "*!" for commas, so both are
					// turned back before display. Column i reads columnNotes at index i.
					showMessage("", ((String) GlobalVar.rubricData.columnNotes.get(int_i)).replace("#!", "\n").replace("*!", ","));
					return true;
				}
			});

			cellTitles[i] = new TextView(this);
			cellTitles[i].setTextColor(Color.WHITE);
			cellTitles[i].setHeight(criteriaCellTitleHeight);
			cellTitles[i].setPadding(basePadding, 0, basePadding, 0);
			cellTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
			cellTitles[i].setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);

			// Here is where we set the typeface of the cellTitle, from the standard value, NORMAL, to a BOLD text style.
			cellTitles[i].setTypeface(null, Typeface.BOLD);


			cellSubtitles[i] = new TextView(this);
			cellSubtitles[i].setTextColor(Color.WHITE);
			cellSubtitles[i].setHeight(criteriaCellDescHeight);
			cellSubtitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize-1);
			cellSubtitles[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			cellSubtitles[i].setPadding(basePadding, 0, basePadding, basePadding);

			cellScores[i] = new TextView(this);
			cellScores[i].setTextColor(Color.WHITE);
			cellScores[i].setHeight(criteriaCellScoreHeight);
			cellScores[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+1);
			cellScores[i].setGravity(Gravity.CENTER);
			cellScores[i].setPadding(basePadding, 0, basePadding, basePadding);

		}

		// This section creates the row header cells shown on the left of the grid.
		rowHeaderColumn = new LinearLayout(this);
		rowHeaderColumn.setOrientation(LinearLayout.VERTICAL);
		int rowHeight = (int) (100 * density);


		for (int i=0; i< maxStudents; i++) {
			rowLayouts2[i] = new LinearLayout(this);
			rowLayouts2[i].setGravity(Gravity.CENTER_VERTICAL);
			rowLayouts2[i].setOrientation(LinearLayout.VERTICAL);
			rowLayouts2[i].setBackgroundResource(2131230843);

			// Now create an on long click listener here for rowLayouts2.
			final int int_i = i;
			rowLayouts2[i].setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					// Same encoding as the column notes. Row i reads rowNotes at index i.
					showMessage("", ((String) GlobalVar.rubricData.rowNotes.get(int_i)).replace("#!", "\n").replace("*!", ","));
					return true;
				}
			});


			colorVal = Color.rgb(63, 108, 174);
			colorInt2 = colorVal & 0xffffff;

			hex = String.format("#%06X", colorInt2 & 0xffffff); // Get the color as a hex string.
			rowLayouts2[i].getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);

			rowLayouts2[i].setLayoutParams(new LinearLayout.LayoutParams(cellWidth, rowHeight));

			rowTitles[i] = new TextView(this);
			rowTitles[i].setTextColor(Color.WHITE);
			rowTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
			rowTitles[i].setPadding(basePadding, 0, basePadding, basePadding);
			rowTitles[i].setTypeface(null, Typeface.BOLD);
			rowTitles[i].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

			rowSubtitles[i] = new TextView(this);
			rowSubtitles[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 1);
			rowSubtitles[i].setTextColor(Color.WHITE);
			rowSubtitles[i].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
			rowSubtitles[i].setPadding(basePadding, 0, basePadding, basePadding);


			// The tag holds the row index offset by 130.
			rowButtons[i] = new TextView(this);
			// For example, row 3 gets tag 133. The click handler subtracts 130 to recover the row.
			rowButtons[i].setTag(i + 130);
			rowButtons[i].setTypeface(null, Typeface.BOLD);
			rowButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 3);
			rowButtons[i].setTextColor(Color.WHITE);
			rowButtons[i].setGravity(Gravity.CENTER);
			rowButtons[i].setBackgroundResource(typedValue.resourceId);
			rowButtons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick( final View v) {
					// A selectedIndex of -1 means no student is chosen, so scoring is refused with
					// a message.
					if (GlobalVar.selection.selectedIndex == -1) {
						showMessage(getString(2131886102), MainActivity.this.getString(2131886084));
						return;
					}
					showScoreDialog((int) v.getTag() - 130);
				}
			});
			// The tag holds the row index offset by 120.
			rowLayouts[i] = new LinearLayout(this);
			rowLayouts[i].setOrientation(LinearLayout.VERTICAL);
			rowLayouts[i].setBackgroundResource(2131230843);


			colorInt3 = ContextCompat.getColor(MainActivity.this, 2131099732);

			hex = String.format("#%06X", colorInt3 & 0xffffff); // Get the color as a hex string.
			rowLayouts[i].getBackground().setColorFilter(Color.parseColor(hex), PorterDuff.Mode.MULTIPLY);

			// The tags run 120 to 139 for maxStudents = 20.
			rowLayouts[i].setTag(120+i);
			// The listener reference is copied at this call. Giving addClickListener a value after
			// this line does not reach these views.
			rowLayouts[i].setOnClickListener(addClickListener);

			addSlotLabels[i] = new TextView(this);
			addSlotLabels[i].setTextColor(ContextCompat.getColor(MainActivity.this, 2131099741));
			addSlotLabels[i].setHintTextColor(Color.rgb(120, 120, 120));
			addSlotLabels[i].setHint(getString(2131886088));
			addSlotLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
			addSlotLabels[i].setPadding(basePadding, basePadding, basePadding, basePadding);
			addSlotLabels[i].setGravity(Gravity.CENTER);
			addSlotLabels[i].setSingleLine(false);


			rowLayouts[i].addView(addSlotLabels[i]);

		}


		for (int i=0; i < maxStudents; i++) {
			cellLayouts2[i] = new LinearLayout(this);
			cellLayouts2[i].setOrientation(LinearLayout.HORIZONTAL);
			for (int j=0; j < maxRows; j++) {
				cellGrid[i][j] = new LinearLayout(this);
				cellGrid[i][j].setOrientation(LinearLayout.VERTICAL);

				// The tag encodes the row and column of the cell offset by 200.
				cellGrid[i][j].setTag(200 + 10 * i + j);

				cellGrid[i][j].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
				// rubricClickListener is read at this call. A value assigned later does not reach
				// these cells.
				cellGrid[i][j].setOnClickListener(rubricClickListener);
				cellGrid[i][j].setBackgroundResource(2131230843);

				final int int_i = i;
				final int int_j = j;
				cellGrid[i][j].setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						// cellNotes is indexed by row, then column. Each "#!" starts a new bullet
						// line, so "a#!b" shows as "• a" and "• b" on two lines.
						showMessage("", "\u2022 " + ((String) ((List) GlobalVar.rubricData.cellNotes.get(int_i)).get(int_j)).replace("#!", "\n\u2022 "));
						return true;
					}
				});


				cellInnerGrid[i][j] = new LinearLayout(this);
				cellInnerGrid[i][j].setOrientation(LinearLayout.HORIZONTAL);
				cellInnerGrid[i][j].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

				cellTexts[i][j] = new TextView(this);
				cellTexts[i][j].setPadding(basePadding, basePadding, basePadding, basePadding);
				cellTexts[i][j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
				cellTexts[i][j].setSingleLine(false);
				// Adds 1.5 px of extra spacing and multiplies line height by 1.1.
				cellTexts[i][j].setLineSpacing(1.5f, 1.1f);
				cellTexts[i][j].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

				cellInnerGrid[i][j].addView(cellTexts[i][j]);
				cellGrid[i][j].addView(cellInnerGrid[i][j]);
			}
			bottomLayout.addView(cellLayouts2[i]);

		}


		rowLayouts2Box = new LinearLayout(this);
		rowLayouts2Box.setBackgroundResource(2131230843);
		rowLayouts2Box.setPadding(2*basePadding, 2*basePadding, 2*basePadding, 2*basePadding);
		rowLayouts2Box.setOrientation(LinearLayout.VERTICAL);
		rowLayouts2Box.setGravity(Gravity.CENTER_HORIZONTAL);

		rowLayouts2Box.setElevation(5);
		rowLayouts2Box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				// Show the comments relevant for the currently selected student.
				if (GlobalVar.selection.selectedIndex == -1) {
					return;
				}
				Intent intent = new Intent(MainActivity.this, EditGeneralComments.class);
				intent.putExtra("deviceType", deviceType);
				intent.putExtra("comments", studentScores.get(GlobalVar.selection.selectedIndex).comments);
				startActivity(intent);
			}
		});

		TextView commentsLabel = new TextView(this);
		commentsLabel.setText(getString(2131886384));
		// The one-argument setTextSize uses sp, so this label follows the system font scale,
		// unlike the dp-sized text elsewhere.
		commentsLabel.setTextSize(baseTextSize+4);

		commentsText = new TextView(this);
		commentsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+1);
		commentsText.setPadding(basePadding, basePadding, basePadding, basePadding);

		rowLayouts2Box.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099734), PorterDuff.Mode.MULTIPLY);
		commentsLabel.setTextColor(ContextCompat.getColor(MainActivity.this, 2131100480));
		commentsText.setTextColor(ContextCompat.getColor(MainActivity.this, 2131099741));

		rowLayouts2Box.addView(commentsLabel);
		rowLayouts2Box.addView(commentsText);


		LinearLayout sortSet = new LinearLayout(this);
		sortSet.setOrientation(LinearLayout.HORIZONTAL);
		sortSet.setGravity(Gravity.CENTER);
		sortSet.setBackgroundResource(typedValue.resourceId);
		// Half the screen width in pixels. On wide screens this is replaced further down by one
		// seventh.
		sortSet.setLayoutParams(new LinearLayout.LayoutParams((int) (screenWidth2/2), LinearLayout.LayoutParams.WRAP_CONTENT));
		sortSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortMenu();
			}});

		bottomBar = new LinearLayout(this);

		bottomBar.setPadding(6*basePadding, basePadding, 6*basePadding, basePadding);
		bottomBar.setGravity(Gravity.CENTER);
		ImageView arrowSwitch = new ImageView(this);
		Drawable arrowDraw = getDrawable(2131231046);

		arrowSwitch.setImageDrawable(arrowDraw);
		arrowSwitch.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131100480), PorterDuff.Mode.MULTIPLY);
		bottomBar.addView(arrowSwitch);
		sortSet.addView(bottomBar);

		int screenWidthCompress;

		if (screenWidth < 700) {
			// Below 700 dp: half the screen minus 60 dp. For example, 1080 px at density 2.625
			// gives 540 - 157 = 383 px. Wider screens use a fixed 175 dp.
			screenWidthCompress = (int) (screenWidth2/2 - 60*density);
		}
		else {
			screenWidthCompress = (int) (175*density);
		}

		int screenWidthHeight = (int) (60*density);

		contentLayout4 = new LinearLayout(this);

		contentLayout4.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout4.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		contentLayout4.setPadding(basePadding*2, 0, 0, 0);
		dataLayout = new LinearLayout(this);
		dataLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidthCompress, screenWidthHeight));
		dataLayout.setOrientation(LinearLayout.VERTICAL);
		dataLayout.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		studentButton = new MaterialButton(this);
		studentButton.setTextColor(Color.WHITE);

		// Set some of the layout parameters for this button.
		studentButton.setLayoutParams(params);
		studentButton.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		studentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+5);
		studentButton.setEllipsize(TextUtils.TruncateAt.END);
		studentButton.setSingleLine(false);
		studentButton.setMaxLines(2);

		studentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				selectStudentPopup(studentButton);
				return;
			}
		});

		dataLayout.addView(studentButton);

		int layoutWidth3 = (int) (50*density);


		LinearLayout layoutContainer4 = new LinearLayout(this);
		layoutContainer4.setGravity(Gravity.CENTER);
		layoutContainer4.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth3, LinearLayout.LayoutParams.MATCH_PARENT));

		layoutContainer4.setPadding(basePadding,basePadding,basePadding,basePadding);
		layoutContainer4.setClickable(true);

		arrowLeft = new ImageView(this);
		arrowLeft.setPadding(basePadding,basePadding,basePadding,basePadding);
		arrowLeft.setImageResource(2131231034);

		arrowLeft.setBackgroundResource(typedValue.resourceId );
		arrowLeft.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099736), PorterDuff.Mode.MULTIPLY);
		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				if (GlobalVar.selection.selectedIndex == -1) {
					showMessage(getString(2131886102), MainActivity.this.getString(2131886551));
					return;
				}
				studentOptionsDropdown(layoutContainer4);
				return;
			}
		});

		layoutContainer4.addView(arrowLeft);

		contentLayout4.addView(dataLayout);
		contentLayout4.addView(layoutContainer4);

		contentLayout3 = new LinearLayout(this);

		contentLayout3.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout3.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

		contentLayout2 = new LinearLayout(this);

		contentLayout2.setOrientation(LinearLayout.VERTICAL);
		contentLayout2.setGravity(Gravity.CENTER);
		classButton = new MaterialButton(this);

		classButton.setTextColor(Color.WHITE);
		classButton.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		classButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+5);
		classButton.setLayoutParams(params);
		classButton.setEllipsize(TextUtils.TruncateAt.END);
		classButton.setSingleLine(false);
		classButton.setMaxLines(2);

		// Set listeners for the class selection button.
		classButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				// Without "visibleClasses" in preferences, class switching is refused unless busy
				// is true or the user is subscribed.
				if (busy == false && globalVar.isSubscribed() == false && prefs.contains("visibleClasses") == false) {
					showAlert(getString(2131886102), MainActivity.this.getString(2131886182));
					return;
				}
				selectClassPopup(classButton);
				return;
			}
		});

		contentLayout2.addView(classButton);

		LinearLayout layoutContainer2 = new LinearLayout(this);
		layoutContainer2.setGravity(Gravity.CENTER);
		layoutContainer2.setClickable(true);
		layoutContainer2.setPadding(basePadding,basePadding,basePadding,basePadding);
		layoutContainer2.setBackgroundResource(typedValue.resourceId );
		layoutContainer2.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth3, LinearLayout.LayoutParams.MATCH_PARENT));
		classOptionsIcon = new ImageView(this);

		classOptionsIcon.setImageResource(2131231034);

		classOptionsIcon.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099736), PorterDuff.Mode.MULTIPLY);
		layoutContainer2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				classOptionsPopup(layoutContainer2);
				return;
			}
		});

		layoutContainer2.addView(classOptionsIcon);

		contentLayout3.addView(contentLayout2);
		contentLayout3.addView(layoutContainer2);

		LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout);  // Make a link to the toolbarLayout in XML file.
		toolbarLayout.setElevation(10.0f);
		toolbarLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		// Set up the parent container layout holding the sort and class selection controls.
		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		contentLayout.addView(sortSet);
		contentLayout.addView(contentLayout3);

		chartRow = new LinearLayout(this);

		chartRow.setOrientation(LinearLayout.HORIZONTAL);
		chartRow.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidthCompress, screenWidthHeight));
		buttonLayout.setGravity(Gravity.CENTER);
		buttonLayout.setClickable(true);
		buttonLayout.setBackgroundResource(typedValue.resourceId );
		rubricButton = new MaterialButton(this);
		rubricButton.setTextColor(Color.WHITE);
		rubricButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+5);
		rubricButton.setSingleLine(false);
		rubricButton.setLayoutParams(params);
		rubricButton.setEllipsize(TextUtils.TruncateAt.END);
		rubricButton.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		rubricButton.setMaxLines(2);

		rubricButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				selectRubricPopup(rubricButton);
				return;
			}
		});
		buttonLayout.addView(rubricButton);

		LinearLayout layoutContainer3 = new LinearLayout(this);
		layoutContainer3.setGravity(Gravity.CENTER);
		layoutContainer3.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth3, LinearLayout.LayoutParams.MATCH_PARENT));
		layoutContainer3.setClickable(true);
		layoutContainer3.setPadding(basePadding,basePadding,basePadding,basePadding);
		layoutContainer3.setBackgroundResource(typedValue.resourceId );

		layoutContainer3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				// arrowRight is read when the click happens, not when the listener is built, so
				// assigning it a few lines below is early enough.
				rubricOptionsPopup(arrowRight);
				return;
			}
		});

		arrowRight = new ImageView(this);

		arrowRight.setPadding(basePadding,basePadding,basePadding,basePadding);
		arrowRight.setImageResource(2131231034);

		arrowRight.setColorFilter(ContextCompat.getColor(MainActivity.this, 2131099736), PorterDuff.Mode.MULTIPLY);
		layoutContainer3.addView(arrowRight);

		chartRow.addView(buttonLayout);
		chartRow.addView(layoutContainer3);


		LinearLayout toolbarLayout2 = (LinearLayout) findViewById(R.id.toolbarLayout2);  // Make a link to the toolbarLayout2 in XML file.
		toolbarLayout2.setElevation(10.0f);
		toolbarLayout2.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		// Set up the parent container layout holding the student and rubric selection controls.
		LinearLayout contentLayout5 = new LinearLayout(this);
		contentLayout5.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout5.setGravity(Gravity.CENTER_HORIZONTAL);

		contentLayout5.addView(contentLayout4);
		contentLayout5.addView(chartRow);


		// Above 700 dp both control rows share the first toolbar. Widths are sevenths of the
		// screen in pixels, and the two containers take 3/7 + 4/7, the full width. For 1400 px
		// with basePadding 10: sortSet 200, the buttons 400 - 120 = 280, contentLayout 600,
		// contentLayout5 800.
		if (screenWidth>700) {
			// This is a TABLET: put both rows of controls on the first toolbar.
			int bannerWidth = (int) (screenWidth2/7);
			sortSet.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			bannerWidth = (int) (screenWidth2*2/7)-12*basePadding;
			contentLayout2.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			dataLayout.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.MATCH_PARENT));
			buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.MATCH_PARENT));

			bannerWidth = (int) (screenWidth2*3/7);
			contentLayout.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

			bannerWidth = (int) (screenWidth2*4/7);
			contentLayout5.setLayoutParams(new LinearLayout.LayoutParams(bannerWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

			// GONE frees the second toolbar's space, since its contents now sit in the first
			// toolbar.
			toolbarLayout2.setVisibility(View.GONE);
			toolbarLayout.addView(contentLayout);
			toolbarLayout.addView(contentLayout5);

		}
		else {
			toolbarLayout.addView(contentLayout);
			toolbarLayout2.addView(contentLayout5);
		}

		// This local hides the footerLayout field of the same name. The local is the XML footer,
		// and this.footerLayout is the inner box built below and nested inside it.
		LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footerLayout);
		footerLayout.setGravity(Gravity.CENTER);
		footerLayout.setPadding(basePadding, basePadding, basePadding, basePadding);
		footerLayout.setBackgroundColor(0);

		this.footerLayout = new LinearLayout(this);
		this.footerLayout.setGravity(Gravity.CENTER);

		this.noStudentsText = new TextView(this);
		this.noStudentsText.setTextColor(Color.WHITE);
		noStudentsText.setTypeface(null, Typeface.BOLD);
		this.noStudentsText.setText(getString(2131886566));
		this.noStudentsText.setGravity(Gravity.CENTER);
		this.noStudentsText.setPadding(basePadding*3, basePadding, basePadding*3, basePadding);
		this.noStudentsText.setBackgroundResource(2131231052);
		this.noStudentsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( final View v) {
				// Show the settings screen.
				Intent intent = new Intent(MainActivity.this, SettingsMainDisplay.class);
				intent.putExtra("scale", density);
				intent.putExtra("deviceType", deviceType);
				startActivity(intent);
			}
		});

		this.footerLayout.addView(this.noStudentsText);


		// Screens of 500 dp or less get the footer text one step smaller.
		if (screenWidth<=500) {
			// Phones.
			noStudentsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 4);
		}
		else {
			noStudentsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 5);
		}

		footerLayout.addView(pentagonContainer);

		TextView foot2 = new TextView(this);
		// A spacer one quarter of a cell wide between the text size buttons and the footer text.
		foot2.setWidth((int) (cellWidth/4));
		foot2.setText(" ");
		footerLayout.addView(foot2);
		footerLayout.addView(this.footerLayout);


		gridLayout = (LinearLayout) findViewById(R.id.criteriaLayout2);

		gridLayout.setOrientation(LinearLayout.HORIZONTAL);
		gridLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		gridLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		gridLayout.addView(headerLayout2);

		adapter.addView(criteriaLayout);
		gridLayout.addView(adapter);
		pendingResponse.addView(bottomLayout);
		pendingResponse.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));


		rowContainer = new LinearLayout(this);
		rowContainer.setPadding(0,0,0,basePadding*2);
		rowContainer.setBackgroundColor(ContextCompat.getColor(MainActivity.this, 2131099731));
		rowContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		rowContainer.setOrientation(LinearLayout.HORIZONTAL);

		// rowHeaderColumn sits beside pendingResponse rather than inside it, so the row headers do
		// not move when pendingResponse scrolls.
		rowContainer.addView(rowHeaderColumn);

		rowContainer.addView(pendingResponse);

		LinearLayout bigFrame = new LinearLayout(this);
		bigFrame.setOrientation(LinearLayout.VERTICAL);
		bigFrame.setGravity(Gravity.CENTER_HORIZONTAL);
		bigFrame.addView(rowContainer);
		bigFrame.addView(rowLayouts2Box);

		// A NestedScrollView takes a single direct child, so the grid and the comments box are
		// wrapped in bigFrame first.
		scrollView.addView(bigFrame);



	}

}

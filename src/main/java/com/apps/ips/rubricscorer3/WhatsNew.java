/*
 * Shows a scrolling list of up to six release notes under a fixed toolbar. onCreate reads the
 * deviceType and scale extras, builds six bullet rows, fills each row from its own string resource
 * and hides every row whose resource is empty. The up button finishes the activity.
 */
package com.apps.ips.rubricscorer3;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class WhatsNew extends AppCompatActivity {
    int screenWidth,screenHeight;
    float scale;
    String deviceType;
/**
 * Both extras must be present: deviceType is compared with equals, and scale sets the padding
 * unit, so a missing scale reads as 0 and every row loses its padding.
 */
@Override public void onCreate(Bundle savedInstanceState) { EdgeToEdge.enable(this);super.onCreate(savedInstanceState); //extra data
        Bundle extra = getIntent().getExtras();
        deviceType= extra.getString("deviceType");
        scale= extra.getFloat("scale");
        //option to rotate depending on screen size
    if (deviceType.equals("phone")||deviceType.equals("stablet")){setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
    ScrollView scrollView ;
    // start to create view
    Point point = new Point( );
    // Screen size in pixels from the default display; it decides the row width below.
    getWindowManager().getDefaultDisplay().getSize(point);screenWidth = point.x;screenHeight = point.y;
    // Padding unit of 5 × scale pixels, truncated: scale 2.5 gives 12 px. Rows use two or four of
    // these.
    int sp5S=(int) (5* scale);
    LinearLayout outerLayout;
    scrollView = new ScrollView(this);scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    outerLayout = new LinearLayout(this);outerLayout.setOrientation(LinearLayout.VERTICAL);
    outerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.BACK_COLOR));
    outerLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    // actionbar in a separate layer
     Toolbar toolbar = new Toolbar(this);
     toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.BACK_COLOR));
     setSupportActionBar(toolbar);
     getSupportActionBar().setDisplayShowTitleEnabled(false);
     getSupportActionBar().setDisplayHomeAsUpEnabled(true);
     toolbar.setElevation(10);
     getSupportActionBar().setTitle(getString(R.string.whats_new));
     outerLayout.addView(toolbar);
    //find status bar height and set as margin top for actionbar
    ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
        Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Log.e("TAP4",""+statusBars.top);
        Insets navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4",""+navBars.bottom);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin =  statusBars.top;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    });

    int rowWidth=0;
    LinearLayout whatsNewLayout = new LinearLayout(this);
    whatsNewLayout.setOrientation(LinearLayout.VERTICAL);
    whatsNewLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    whatsNewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Landscape or square screens give each row half the width, portrait screens 90 %: 1080 × 2340
    // gives 972 px, 2340 × 1080 gives 1170 px.
    if(this.screenWidth>=this.screenHeight){rowWidth=(int)(this.screenWidth*0.50);}else{rowWidth=(int)(this.screenWidth*0.90);}
    // Must stay at six, since the code below fills and hides rows 0 to 5 by fixed index, one per
    // string resource.
    int rowCount=6;
    LinearLayout[] row=new LinearLayout[rowCount];
    TextView[]  bullet=new TextView[rowCount];
    TextView[] matter=new TextView[rowCount];
    int textSize;
    // Text is 15 sp for "phone" and "stablet" and 18 sp for any other type.
    if (deviceType.equals("phone")||deviceType.equals("stablet")){textSize = 15;}else {textSize = 18;}
    for(int index=0;index<rowCount;index++){   // add rows
        row[index] = new LinearLayout(this);
        row[index].setOrientation(LinearLayout.HORIZONTAL);
        row[index].setLayoutParams(new LinearLayout.LayoutParams(rowWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        row[index].setGravity(Gravity.START | Gravity.TOP);
        // The first row gets four units of top padding instead of two, so the list starts lower
        // beneath the toolbar.
        if(index==0){
            row[index].setPadding(sp5S*2,sp5S*4,sp5S*2,sp5S*2);
        }else {
            row[index].setPadding(sp5S * 2, sp5S * 2, sp5S * 2, sp5S * 2);
        }
        bullet[index] = new TextView(this);
        bullet[index].setTextSize(textSize);
        bullet[index].setText(" \u2022 ");
        matter[index] = new TextView(this);
        matter[index].setTextSize(textSize);
        bullet[index].setTextColor(ContextCompat.getColor(this, R.color.WHITE));
        matter[index].setTextColor(ContextCompat.getColor(this, R.color.WHITE));
        row[index].addView(bullet[index]);
        row[index].addView(matter[index]);
        whatsNewLayout.addView(row[index]);
    }
        // Each item shows only if its string resource is non-empty; the trailing newline leaves a
        // blank line under the text. An empty item's whole row, bullet included, is set to GONE
        // and takes no space.
        if(!getString(R.string.whats_new_item1).equals("")) {
            matter[0].setText(getString(R.string.whats_new_item1) + "\n");
        }
        else {
        row[0].setVisibility(View.GONE);
        }
        if(!getString(R.string.whats_new_item2).equals("")) {
            matter[1].setText(getString(R.string.whats_new_item2)+"\n");
        }else {
            row[1].setVisibility(View.GONE);
        }
        if(!getString(R.string.whats_new_item3).equals("")) {
            matter[2].setText(getString(R.string.whats_new_item3)+"\n");
        }else {
            row[2].setVisibility(View.GONE);
        }
        if(!getString(R.string.whats_new_item4).equals("")) {
            matter[3].setText(getString(R.string.whats_new_item4)+"\n");
        }else {
            row[3].setVisibility(View.GONE);
        }
        if(!getString(R.string.whats_new_item5).equals("")) {
            matter[4].setText(getString(R.string.whats_new_item5)+"\n");
        }else {
            row[4].setVisibility(View.GONE);
        }
        if(!getString(R.string.whats_new_item6).equals("")) {
            matter[5].setText(getString(R.string.whats_new_item6)+"\n");
        }else {
            row[5].setVisibility(View.GONE);
        }

        // The ScrollView sits under the toolbar inside outerLayout, so the toolbar stays in place
        // while the list scrolls; a ScrollView holds a single child, which is why the rows share
        // one whatsNewLayout.
        outerLayout.addView(scrollView); //scrollview
        scrollView.addView(whatsNewLayout);
        setContentView(outerLayout);
}
    @Override  public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        // Returning true makes the menu show in the toolbar.
        inflater.inflate(R.menu.menu_main, menu);
        return true; }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The up arrow, enabled in onCreate, closes the screen.
        if (id == android.R.id.home) { //nav btn
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

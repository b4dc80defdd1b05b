/*
 * Builds an overlay pop-up menu from two views added to a parent FrameLayout. One is a full-size
 * backdrop that closes the menu on any touch; the other is a vertical, right-aligned column of
 * rows. Callers add rows with add() and then call show(). show() adds the backdrop before the
 * column so the rows sit on top, and hide() removes both. Sizes are given in dp and converted to
 * pixels using the activity's display density.
 */
package com.welravel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ModalMenu 
{
	FrameLayout parent ;
	Activity activity;
	RelativeLayout modal_layout;
	LinearLayout menu_layout;
	/**
	 * Row width in dp; the constructor always overwrites this default.
	 */
	int width = 150;
	@SuppressLint("NewApi")
	public ModalMenu(FrameLayout parent_frame, Activity parent_activity, int menu_width)
	{
		this.parent = parent_frame;
		this.activity = parent_activity;
		this.width = menu_width;
		this.modal_layout = new RelativeLayout(this.activity);
		this.menu_layout = new LinearLayout(this.activity);
	    this.menu_layout.setGravity(Gravity.RIGHT);
	    this.menu_layout.setOrientation(LinearLayout.VERTICAL);
	    this.menu_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    // The 50 dp top padding pushes the first row down from the top edge.
	    this.menu_layout.setPadding(0, dptopx(50), 0, 0);
	    
	    this.modal_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    // Consumes every touch on the backdrop and closes the menu, so touches outside the rows
	    // never reach the views underneath.
	    this.modal_layout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
            public boolean onTouch(View v, final MotionEvent event) 
			{
                hide();
                return true;
            }
        });
	}
	
	/**
	 * Adds a divider above every row; its width is in dp but its 2-pixel height is raw pixels.
	 */
	private LinearLayout menu_line()
	{
		LinearLayout menu_line = new LinearLayout(this.activity);
	    menu_line.setBackgroundColor(Color.BLACK);
	    menu_line.setLayoutParams(new LinearLayout.LayoutParams(dptopx(this.width), 2));
	    return menu_line;
	}
	
	@SuppressLint("NewApi")
	public void add(String caption, View.OnTouchListener eventListener)
	{
		LinearLayout menu = new LinearLayout(this.activity);
		menu.setLayoutParams(new LinearLayout.LayoutParams(dptopx(this.width),LinearLayout.LayoutParams.WRAP_CONTENT));
	    menu.setBackgroundColor(0xff333333);
	    
	    TextView menu_text = new TextView(this.activity);
	    menu_text.setText(caption);
	    menu_text.setPadding(dptopx(10), dptopx(10),dptopx(10),dptopx(10));
	    menu_text.setTextColor(Color.WHITE);
	    menu_text.setGravity(Gravity.CENTER_VERTICAL);
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	    menu_text.setLayoutParams(layoutParams);
	    menu.addView(menu_text);
	    
	    // The listener gets raw touch events for the whole row, so it sees down, move and up
	    // events and must choose which one to act on.
	    menu.setOnTouchListener(eventListener);
	    
	    this.menu_layout.addView(menu_line());
	    this.menu_layout.addView(menu);
		
	}
	
	/**
	 * Adds the views themselves, so calling show() twice without hide() makes addView throw
	 * because they already have a parent; rows added later appear at once.
	 */
	public void show()
	{
		this.parent.addView(modal_layout);
	    this.parent.addView(menu_layout);
	}
	
	public void hide()
	{
		this.parent.removeView(modal_layout);
	    this.parent.removeView(menu_layout);
	}
	
	/**
	 * Truncates toward zero; for example, 150 dp at density 2.0 gives 300 px, and 10 dp at density
	 * 0.75 gives 7 px.
	 */
	private int dptopx(int dp)
	{
		DisplayMetrics dm = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		return (int)(dp * density);
	}
}

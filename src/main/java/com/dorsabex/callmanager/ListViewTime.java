/*
 * A ListView subclass whose three constructors only pass their arguments to ListView, so it can be
 * built from code or from an XML layout.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewTime extends ListView {
	private float lastY;
	private int mPosition;
	
    public ListViewTime(Context context) {
    	super(context);
    }
 
    public ListViewTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public ListViewTime(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
}

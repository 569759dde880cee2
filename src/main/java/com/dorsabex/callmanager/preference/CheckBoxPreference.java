/*
 * Extends the platform check-box preference so a caller can take over its row click and the click
 * on its check-box widget. Both handlers are stored by setters and applied later: the check-box
 * handler is attached each time the row view is bound, and the row handler is consulted on every
 * row click.
 */
package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

	Context context;
	private CheckBox checkBox;
	private boolean disableClick = false;
	private View.OnClickListener onClickListener = null;
	private View.OnClickListener onCheckBoxClick = null;
	
	public CheckBoxPreference(Context context) {
		super(context);
		this.context = context;
	}
	
	public CheckBoxPreference(Context context, AttributeSet attrs)
	{
        super(context, attrs);
        this.context = context;
	}
	
	public void setOnClickListener(android.view.View.OnClickListener _onClickListener)
	{
		onClickListener = _onClickListener;
	}
	
	public void setOnCheckBoxClick(android.view.View.OnClickListener _onCheckBoxClick)
	{
		onCheckBoxClick = _onCheckBoxClick;
	}
	
	public CheckBox getCheckBox()
	{
		return checkBox;
	}

	@Override
	protected void onBindView(View view){

	    super.onBindView(view);

	    // Refreshed on every bind, so getCheckBox returns null until the row has been bound once
	    // and afterwards returns the widget of the latest bound view.
	    checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);

	    if(onCheckBoxClick != null)
	    	 checkBox.setOnClickListener(onCheckBoxClick);
	}
	
	public boolean isDisableClick() {
		return disableClick;
	}

	public void setDisableClick(boolean disableClick) {
		this.disableClick = disableClick;
	}
	
	@Override
    protected void onClick () {
		// A row listener, when set, receives the click with a null view and replaces the default
		// toggle entirely; without one the toggle runs unless disableClick is true.
		if(onClickListener != null)
			onClickListener.onClick(null);
		else
			if(!disableClick)
			super.onClick();
	}
}

/*
 * Wraps the platform string array adapter with the same constructor, adding no behaviour of its
 * own.
 */
package com.dorsabex.callmanager.preference;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class AdapterChooseFolder<T> extends ArrayAdapter<String>{

	public AdapterChooseFolder(Context context, int resource, ArrayList<String> objects) {
		super(context, resource, objects);
	}
}

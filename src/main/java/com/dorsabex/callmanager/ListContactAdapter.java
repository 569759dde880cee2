/*
 * Shows an array of name, phone and extra-data rows in a list, reusing recycled row views through
 * a ViewHolder stored in each view's tag.
 */
package com.dorsabex.callmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListContactAdapter extends BaseAdapter implements View.OnClickListener
{

	private final Row[] mItems;
	private final Activity activity;

	static class Row
	{
		String name = "";
		String phone;
		String data;

		public Row(String name, String phone, String data)
		{
			this.name = name;
			this.phone = phone;
			this.data = data;
		}

		/**
		 * Prefixes the phone with "name: " only when a name is present, otherwise returns the
		 * phone alone.
		 */
		public String getNameNPhone()
		{
			String name = "";
			if (this.name.length() > 0)
			{
				name = this.name + ": ";
			}

			return name + phone;
		}
	}

	public ListContactAdapter(Activity activity, Row[] items)
	{
		this.activity = activity;
		this.mItems = items;
	}

	@Override
	public int getCount()
	{
		return mItems.length;
	}

	@Override
	public Row getItem(int position)
	{
		return mItems[position];
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids because the array is fixed once the adapter is built.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null)
		{
			vi = View.inflate(activity, R.layout.row_list_get_contact, null);

			holder = new ViewHolder();

			holder.nameNPhone = (TextView) vi.findViewById(R.id.nameNPhone);
			holder.data = (TextView) vi.findViewById(R.id.data);

			vi.setTag(holder);
		}
		else
			holder = (ViewHolder) vi.getTag();

		holder.nameNPhone.setText(getItem(position).getNameNPhone());
		holder.data.setText(getItem(position).data);

		// Recycled views keep their old visibility, so both branches must set the divider: hidden
		// above the first row, shown on every other row.
		if (position == 0)
			vi.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
		else
			vi.findViewById(R.id.divider).setVisibility(View.VISIBLE);

		return vi;
	}

	public static class ViewHolder
	{
		public TextView nameNPhone;
		public TextView data;
	}

	@Override
	public void onClick(View v)
	{
	}
}

package com.dorsabex.callmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of a folder browser over the caller's own list, which it refills in place before
 * notifyDataSetChanged. A null entry is the row up to the parent folder. Rows keep the list's
 * positions: folder-only mode shows the leading null and folders, which the callers sort before
 * the files.
 */
public class AdapterBrowserFile extends BaseAdapter {
    private ArrayList<File> files;
    private ArrayList<File> rows = new ArrayList<File>();
    private LayoutInflater inflater;
    private boolean onlyFolder = false;
    private boolean disable = false;

    public AdapterBrowserFile(Context context, ArrayList<File> files) {
        this.files = files;
        inflater = LayoutInflater.from(context);
        refresh();
    }

    public void setOnlyFolder(boolean onlyFolder) {
        this.onlyFolder = onlyFolder;
        refresh();
    }

    /**
     * Dims the rows and makes them not clickable.
     */
    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public boolean isDisable() {
        return disable;
    }

    // The list shows what the caller's list held at the last notify, so a refill not yet
    // notified never reaches the rows.
    private void refresh() {
        rows.clear();
        for (File file : files) {
            if (onlyFolder && file != null && !file.isDirectory())
                break;
            rows.add(file);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        refresh();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public File getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !disable;
    }

    @Override
    public boolean isEnabled(int position) {
        return !disable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_browser_file, parent, false);
        File file = rows.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        if (file == null)
            name.setText("..");
        else if (file.isDirectory())
            name.setText(file.getName() + "/");
        else
            name.setText(file.getName());
        convertView.setAlpha(disable ? 0.5f : 1f);
        return convertView;
    }
}

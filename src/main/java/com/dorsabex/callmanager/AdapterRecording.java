/*
 * Adapts a list of Recorder items to row_recording rows. Each row shows the title, call direction,
 * duration and an optional note, plus a date header on the first row of a group and an icon for
 * where the recording is stored. Each bind also checks FragmentRecording.recordingPlaying to start
 * or stop the row's equalizer. It shows a progress bar with a stop button during download or
 * upload, and switches between a selection checkbox and a menu button depending on isSelecting.
 * removeItem, addItem and setItem change the shared list and then call notifyDataSetChanged.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsabex.callmanager.media.EqualizerView;

import java.util.ArrayList;

public class AdapterRecording extends BaseAdapter {
    private static final String TAG = "AdapterRecording";
    private Activity activity;
    private ArrayList<Recorder> data;
    private Resources res;
    private ShowMenuList menu = null;
    /**
     * When true, the per-row menu button stays hidden even outside selection mode.
     */
    private boolean disableAction = false;
    /**
     * Read only inside getView, so rows reflect a change only when they are bound again.
     */
    boolean isSelecting = false;
    /**
     * Scratch reference to the row being bound, overwritten on every getView call.
     */
    Recorder tempValues = null;
    /**
     * Per-bind scratch flag: true when the current row's path starts with the app's private files
     * directory.
     */
    private boolean isPrivate = false;
    /**
     * Compared with the end of the first space-separated token of each recording's date-time
     * string to choose the today or yesterday label.
     */
    private String yesterday;
    private String today;
    private String privatePath;
    private int paddingRightTitle;

    public AdapterRecording(Activity activity, ArrayList<Recorder> d, String today, String yesterday) {
        this.activity = activity;
        privatePath = activity.getFilesDir().getPath();
        data = d;
        res = activity.getResources();
        // Right padding applied to the title only while the link icon is visible.
        paddingRightTitle = Math.round(res.getDimension(R.dimen.title_recording_padding_right));
        this.today = today;
        this.yesterday = yesterday;
    }

    public int getCount() {
        return data.size();
    }

    public Recorder getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public long getItemId(long position) {
        return position;
    }

    public View getView(final int position, View oldView, ViewGroup parent) {
        View convertView = oldView;
        ViewHolder holder;
        if (oldView == null) {
            // Inflated with a null parent, so the attach flag has no effect.
            convertView = activity.getLayoutInflater().inflate(R.layout.row_recording, null, true);

            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.title);
            holder.time = convertView.findViewById(R.id.time);
            holder.date = convertView.findViewById(R.id.date);
            holder.duration = convertView.findViewById(R.id.duration);
            holder.note = convertView.findViewById(R.id.note);
            holder.icon = convertView.findViewById(R.id.icon);
            holder.setting = convertView.findViewById(R.id.setting);
            holder.chx = convertView.findViewById(R.id.chx);

            holder.equalizer = convertView.findViewById(R.id.mini_equalizer);
            holder.progressBar = convertView.findViewById(R.id.progressBar);
            holder.progress = convertView.findViewById(R.id.progress);
            holder.imgStop = convertView.findViewById(R.id.imgStop);
            holder.imgError = convertView.findViewById(R.id.imgError);
            holder.imgLink = convertView.findViewById(R.id.iconLink);
            holder.divider = convertView.findViewById(R.id.divider);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (data.size() > 0) {

            tempValues = null;
            tempValues = data.get(position);

            holder.time.setText(tempValues.getTime());
            holder.time.setCompoundDrawablesWithIntrinsicBounds(tempValues.getType() == Recorder.INCOMMING ? R.drawable.ic_communication_call_received : R.drawable.ic_communication_call_made, 0, 0, 0);

            holder.title.setText(tempValues.getTitle());
            if (tempValues.isShared()) {
                holder.title.setPadding(0, 0, paddingRightTitle, 0);
                holder.imgLink.setVisibility(View.VISIBLE);
            } else {
                holder.title.setPadding(0, 0, 0, 0);
                holder.imgLink.setVisibility(View.GONE);
            }
            holder.duration.setText(tempValues.getDuration());

            if (tempValues.getNote().length() == 0) {
                holder.note.setVisibility(View.GONE);
            } else {
                holder.note.setVisibility(View.VISIBLE);
                holder.note.setText(tempValues.getNote());
            }

            // first marks the opening row of a date group: it gets the date header and no divider,
            // while other rows get a divider instead. The header shows the today or yesterday
            // string when the date token ends with the matching constructor argument, and
            // otherwise getDate().
            if (tempValues.first) {
                holder.date.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);
                String str = tempValues.getDateTimeStr().split(" ")[0];
                if (str.endsWith(today))
                    str = res.getString(R.string.today);
                else if (str.endsWith(yesterday))
                    str = res.getString(R.string.yesterday);
                else str = tempValues.getDate();
                holder.date.setText(str);
            } else {
                holder.date.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
            }

            // Only the row whose id matches the playing recording animates, and only while its
            // state is 2. Every other row stops bars that are paused or animating, which matters
            // because recycled rows keep their equalizer.
            if (FragmentRecording.recordingPlaying != null && tempValues.getId() == FragmentRecording.recordingPlaying.getId()) {
                // state 2: currently playing
                if (tempValues.getState() == 2) {
                    holder.equalizer.animateBars();
                } else {
                    holder.equalizer.stopBarsmmediately(false);
                }
            } else {
                if (holder.equalizer.pause || holder.equalizer.isAnimating())
                    holder.equalizer.stopBarsmmediately(false);
            }

            // During a transfer, the storage icon is replaced by a download or upload icon and the
            // progress bar is shown.
            boolean onProgress = tempValues.isDownloading() || tempValues.isUploading();
            if (onProgress) {
                holder.progressBar.setProgress(tempValues.getProgress());
                holder.progress.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(tempValues.isDownloading() ? R.drawable.ic_recording_download : R.drawable.ic_recording_upload);
            } else {
                holder.progress.setVisibility(View.GONE);
                if (tempValues.getPath().startsWith(privatePath))
                    isPrivate = true;
                else
                    isPrivate = false;
                // A cloud id above zero together with a non-empty local path gives the both-copies
                // icon. Otherwise a cloud id gives the cloud icon, and a local-only file gets the
                // device or private icon by its folder. Example: cloud id 5 with a path under the
                // files directory gives the private both-copies icon.
                if (tempValues.getRecordingCloudID() > 0 && tempValues.getPath().length() > 0) {
                    holder.icon.setImageResource(!isPrivate ? R.drawable.ic_recording_both : R.drawable.ic_recording_both_private);
                } else if (!isPrivate) {
                    holder.icon.setImageResource(tempValues.getRecordingCloudID() > 0 ? R.drawable.ic_recording_cloud : R.drawable.ic_recording_device);
                } else {
                    holder.icon.setImageResource(tempValues.getRecordingCloudID() > 0 ? R.drawable.ic_recording_cloud : R.drawable.ic_recording_private);
                }
            }

            holder.imgStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The item is looked up by position at click time. Progress is hidden only
                    // when a stop listener exists, and onStop receives true.
                    if (getItem(position).getOnStopProgressListener() != null) {
                        getItem(position).getOnStopProgressListener().onStop(true);
                        holder.progress.setVisibility(View.GONE);
                    }
                }
            });

            // Selection mode shows the checkbox bound to the item's check flag and the file-error
            // marker, and hides the menu button. Outside it, the checkbox is reset to unchecked so
            // recycled rows carry no stale tick.
            if (isSelecting) {
                holder.chx.setVisibility(View.VISIBLE);
                holder.chx.setChecked(tempValues.check);
                holder.setting.setVisibility(View.GONE);
                holder.imgError.setVisibility(tempValues.isFileError() ? View.VISIBLE : View.GONE);
            } else {
                holder.chx.setVisibility(View.GONE);
                holder.imgError.setVisibility(View.GONE);
                holder.chx.setChecked(false);
                // The menu button is hidden during a transfer or while actions are disabled.
                if (onProgress || disableAction) {
                    holder.setting.setVisibility(View.GONE);
                } else {
                    holder.setting.setVisibility(View.VISIBLE);
                    holder.setting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (menu != null)
                                menu.showMenu(v, position);
                        }
                    });
                }
            }
        }
        return convertView;
    }

    public boolean isDisableAction() {
        return disableAction;
    }

    public void setDisableAction(boolean disableAction) {
        this.disableAction = disableAction;
    }

    public void setOnMenuShowListener(ShowMenuList menu) {
        this.menu = menu;
    }

    /**
     * Each mutator changes the list shared with the caller and triggers a rebind. Indexes must lie
     * within the list's bounds.
     */
    public void removeItem(int index) {
        data.remove(index);
        notifyDataSetChanged();
    }

    public void addItem(Recorder item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void setItem(Recorder item, int index) {
        data.set(index, item);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView duration;
        public TextView date;
        public TextView time;
        public TextView note;
        public TextView title;
        public ImageView setting;
        public ImageView icon;
        public CheckBox chx;
        public EqualizerView equalizer;
        public ProgressBar progressBar;
        public RelativeLayout progress;
        public ImageView imgStop;
        public ImageView imgError;
        public View imgLink;
        public View divider;
    }
}

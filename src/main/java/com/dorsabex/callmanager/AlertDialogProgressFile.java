/*
 * Wraps a non-cancelable progress dialog for work over one or more files, with a 0–100 bar for the
 * current file and a "current/total" counter that exists only as text. incrementProgressBy and
 * setProgress drive the bar; reaching 100 resets it and advances the counter through
 * incrementProgressFileBy, which parses that text back and dismisses the dialog once the last file
 * is passed. setTotalFile must run before any progress so there is counter text to parse, and
 * setCancel must run before show because its button hook is added when the dialog appears.
 */
package com.dorsabex.callmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AlertDialogProgressFile {
    private AlertDialog alertDialogProgress;
    private ProgressBar progressBar;
    private TextView progress_number;
    private TextView progress_percent;
    private TextView message;
    private TextView title;
    private String textButtonPositive = "";
    private OnCancelListener onCancelListener;

    public AlertDialogProgressFile(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewDialog = inflater.inflate(R.layout.view_dialog_progress_file, null, false);
        AlertDialog.Builder alertDialogProgressBuilder = new AlertDialog.Builder(context);
        alertDialogProgressBuilder.setView(viewDialog);
        // Back presses and outside taps cannot close it; only dismiss or passing the last file
        // does.
        alertDialogProgressBuilder.setCancelable(false);
        alertDialogProgress = alertDialogProgressBuilder.create();
        progressBar = (ProgressBar) viewDialog.findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        // Below API 21 the bar's drawable is tinted with the accent colour by a colour filter.
        if (Build.VERSION.SDK_INT < 21)
            progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        progressBar.setMax(100);
        progress_number = (TextView) viewDialog.findViewById(R.id.progress_number);
        progress_percent = (TextView) viewDialog.findViewById(R.id.progress_percent);
        progress_percent = (TextView) viewDialog.findViewById(R.id.progress_percent);
        message = (TextView) viewDialog.findViewById(R.id.message);
        title = (TextView) viewDialog.findViewById(R.id.title);
    }

    public void show() {
        alertDialogProgress.show();
    }

    public void setTotalFile(int number) {
        // Counting starts at file 1, so a total of 3 shows "1/3".
        progress_number.setText("1/" + number);
        // With a single file the counter is hidden but still kept for parsing.
        if (number == 1) progress_number.setVisibility(View.INVISIBLE);
        else progress_number.setVisibility(View.VISIBLE);
    }

    public void incrementProgressBy(int number) {
        int current = progressBar.getProgress();
        // Overflow past 100 is dropped: at 80, adding 30 moves to the next file with the bar at 0,
        // not 10.
        if (current + number >= 100) {
            incrementProgressFile();
            progressBar.setProgress(0);
        } else {
            progressBar.incrementProgressBy(number);
        }
        setProgress();
    }

    public void incrementProgressFile() {
        incrementProgressFileBy(1);
    }

    public void incrementProgressFileBy(int number) {
        // progress_number holds "current/total"
        String[] cur = progress_number.getText().toString().split("/");
        // On the last file ("3/3", or past it) the dialog is dismissed instead of advancing.
        // Otherwise "1/3" + 1 becomes "2/3".
        if (Integer.parseInt(cur[0]) >= Integer.parseInt(cur[1])) {
            alertDialogProgress.dismiss();
        } else {
            int update = Integer.parseInt(cur[0]) + number;
            progress_number.setText(update + "/" + cur[1]);
        }
    }

    public void setProgress(int number) {
        // Any value of 100 or more counts as finishing the current file and shows the bar at 0.
        if (number >= 100) {
            number = 0;
            incrementProgressFile();
        }
        progressBar.setProgress(number);
        setProgress();
    }

    public void setProgress() {
        progress_percent.setText(progressBar.getProgress() + "%");
    }

    public void dismiss() {
        alertDialogProgress.dismiss();
    }

    /**
     * onCancel runs on finger-up, and the touch is then cancelled so the button's click never
     * closes the dialog, leaving the caller to dismiss it.
     */
    public void setCancel(String cancel, final OnCancelListener onCancel) {
        alertDialogProgress.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Replaces any earlier OnShowListener; the touch hook is only attached when the dialog is
        // next shown.
        alertDialogProgress.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialogProgress.getButton(DialogInterface.BUTTON_NEGATIVE).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // Cancel the touch so the dialog is not dismissed by the button
                            motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                            onCancel.onCancel();
                            alertDialogProgress.getButton(DialogInterface.BUTTON_NEGATIVE).dispatchTouchEvent(motionEvent);
                            return true;
                        }
                        return false;
                    }
                });
            }
        });
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setTextButtonPositive(String message) {
        this.textButtonPositive = message;
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    interface OnCancelListener {
        void onCancel();
    }
}

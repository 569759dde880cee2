/*
 * Runs copy, move, delete and zip jobs on files in background threads while a shared progress
 * dialog shows a percentage for the current file. Constructing a FileFunction stores the activity,
 * the dialog and a Handler in static fields, and every job method relies on them, so construction
 * must come first. Each job clears the shared stop flag and wires the dialog's cancel button to
 * set it. It then starts a worker thread that checks the flag between chunks or files, posts
 * percentages to the handler, posts -1 to close the dialog, and calls the registered static
 * listeners on the UI thread. All jobs share these static fields, so a job started before another
 * ends shares its stop flag and dialog.
 */
package com.dorsabex.callmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileFunction {
    public static int ACTION_COPY = 1;
    public static int ACTION_MOVE = 2;
    public static int ACTION_COMPRESS = 3;
    public static int ACTION_DELETE = 3;
    private static final String TAG = "FileFunction";
    /**
     * One dialog serves all jobs; its title, message, file count and cancel action are replaced at
     * each job start.
     */
    private static AlertDialogProgressFile alertDialogProgress;
    /**
     * Receives progress messages from worker threads; see UpdateProgressHandler for what each
     * value means.
     */
    public static FileFunction.UpdateProgressHandler updateDialog;
    private static int action;
    /**
     * Written by the cancel handler on the UI thread and read by worker threads; volatile makes
     * the write visible inside their loops.
     */
    private static volatile boolean stop = false;
    /**
     * Set by the constructor. Jobs use it for strings, wake locks and UI-thread callbacks, and
     * copy and delete do nothing while it is null.
     */
    public static Activity activity;

    private static FileFunction.OnMoveListener onMoveListener = null;
    private static FileFunction.OnCompressCompleteListener onCompressCompleteListener = null;
    private static FileFunction.OnDeleteListener onDeleteListener = null;
    private static FileFunction.OnErrorListener onErrorListener = null;
    private static FileFunction.OnCopyListener onCopyListener = null;

    /**
     * Takes the referent once and keeps a strong static reference to it. If the reference is
     * already cleared, activity becomes null and the dialog is given null.
     */
    public FileFunction(WeakReference<Activity> activityWeakReference) {
        activity = activityWeakReference.get();
        alertDialogProgress = new AlertDialogProgressFile(activity);
        // Handler() binds to the current thread's Looper, so this must run on a thread that has
        // one, normally the main thread, where progress updates are then applied.
        updateDialog = new FileFunction.UpdateProgressHandler(alertDialogProgress);
    }

    /**
     * Setting true stops a running worker at its next check, the same as pressing cancel.
     */
    public static void setStop(boolean stop) {
        FileFunction.stop = stop;
    }

    /**
     * Wraps one file in a list. Whether path ends in '/' then decides between copying into that
     * folder and copying to that exact file path.
     */
    public static void copyFile(final File file, final String path) {
        ArrayList<File> arr = new ArrayList<>();
        arr.add(file);
        copyFiles(arr, path);
    }

    public static void copyFiles(final ArrayList<File> files, final String path) {
        copyFiles(files, path, false);
    }

    /**
     * With move true, each source is deleted only after its copy completes without a cancel.
     */
    public static void copyFiles(final ArrayList<File> files, final String path, final boolean move) {
        stop = false;
        if (activity != null) {
            final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off; it is
            // acquired in the worker and released after the loop.
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            if (!move) {
                action = ACTION_COPY;
                alertDialogProgress.setTitle(activity.getResources().getString(R.string.copy));
                alertDialogProgress.setMessage(activity.getResources().getString(R.string.copying));
            } else {
                action = ACTION_MOVE;
                alertDialogProgress.setTitle(activity.getResources().getString(R.string.move));
                alertDialogProgress.setMessage(activity.getResources().getString(R.string.moving));
            }
            // The dialog gets the file count, while progress messages carry a percentage for the
            // current file only.
            alertDialogProgress.setTotalFile(files.size());
            alertDialogProgress.setCancel(activity.getResources().getString(R.string.cancel), new AlertDialogProgressFile.OnCancelListener() {

                @Override
                public void onCancel() {
                    stop = true;
                    alertDialogProgress.dismiss();
                }
            });
            alertDialogProgress.show();
            // The buffer, total and progress live in the Runnable and are reset per file. name
            // holds the target name of the file being written and is also used for cleanup.
            new Thread(new Runnable() {
                long total = 0;
                long progress = 0;
                byte[] buff = new byte[3 * 1024];
                String name;

                @Override
                public void run() {

                    wakeLock.acquire();
                    int index = -1;
                    // a single file with a target path not ending in '/' is copied to that exact file path
                    boolean newFile = false;
                    if (files.size() == 1 && path.charAt(path.length() - 1) != '/') {
                        newFile = true;
                    }
                    // the folder the copies land in: path itself, or the folder part of an exact target path
                    final String dir = newFile ? path.substring(0, path.length() - new File(path).getName().length()) : path;

                    for (File file : files) {
                        if (stop) {
                            break;
                        }
                        // index counts every entry, skipped ones included, so positions given to
                        // listeners match the caller's list.
                        index++;
                        // Missing or unreadable sources, and moves whose source already sits at
                        // path plus its own name, take the skip branch.
                        if (file.exists() && file.canRead() && !(move && file.getPath().equals(path + file.getName()))) {
                            progress = 0;
                            FileInputStream in = null;
                            FileOutputStream out = null;
                            try {

                                in = new FileInputStream(file);
                                if (!newFile) {
                                    File file_copy = new File(path + file.getName());
                                    name = file.getName();
                                    // A name clash gets a timestamp suffix instead of overwriting:
                                    // "a.txt" at time 123 becomes "a_123.txt".
                                    if (file_copy.exists()) {
                                        name = insertNameFile(name, "_" + System.currentTimeMillis());
                                    }
                                    // The name is appended straight to path, so path must end with
                                    // a separator in this branch.
                                    out = new FileOutputStream(path + name, false);
                                } else {
                                    File file_copy = new File(path);
                                    name = file_copy.getName();
                                    if (file_copy.exists()) {
                                        name = insertNameFile(name, "_" + System.currentTimeMillis());
                                    }
                                    // Writes into dir under the possibly suffixed name, matching
                                    // the dir + name used for cleanup.
                                    out = new FileOutputStream(path.substring(0, path.length() - file_copy.getName().length()) + name, false);
                                }
                                // available() on a freshly opened FileInputStream gives the bytes
                                // left, which serves as the file size for percentages.
                                total = in.available();
                                int len;
                                while ((len = in.read(buff)) > 0) {
                                    if (!stop) {
                                        out.write(buff, 0, len);
                                        out.flush();
                                        progress += len;
                                        // For example, a 10240-byte file read in 3072-byte chunks
                                        // reports 30, 60, 90, then 100. An empty file sends no
                                        // message here.
                                        updateDialog.sendMessage(updateDialog.obtainMessage((int) (((float) progress / (float) total) * 100f)));
                                    } else {
                                        // On cancel the partial target is closed and deleted.
                                        // Nulling out and in keeps the closes after the loop from
                                        // running a second time.
                                        alertDialogProgress.dismiss();
                                        out.close();
                                        in.close();
                                        out = null;
                                        in = null;
                                        File file_temp = new File(dir + name);
                                        if (file_temp.exists()) {
                                            file_temp.delete();
                                        }
                                        Log.v(TAG, "copyFiles (" + move + ") stop");
                                        break;
                                    }

                                }
                                if (out != null) {
                                    out.close();
                                }
                                if (in != null) {
                                    in.close();
                                }

                                // A cancelled file keeps its source, and errors jump to the catch
                                // before reaching here.
                                if (move && !stop) {
                                    file.delete();
                                    if (onMoveListener != null) {
                                        final int indexTemp = index;
                                        final String nameTemp = name;
                                        if (activity != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Reports the list position and the full new path of
                                                    // the moved file.
                                                    onMoveListener.OnCompleteFile(indexTemp, dir + nameTemp);
                                                }
                                            });
                                        }
                                    }

                                }

                            } catch (Exception e) {
                                // After an error the index is reported with an empty name, the
                                // target at dir + name is removed, and 100 is sent; the loop goes
                                // on with the next file.
                                if (onErrorListener != null && activity != null) {
                                    final int indexTemp = index;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onErrorListener.onError(indexTemp, "");
                                        }
                                    });
                                }

                                Log.v(TAG, "copyFiles error: " + e.getMessage());
                                try {
                                    if (out != null) out.close();
                                    if (in != null) in.close();
                                } catch (Exception ignored) {
                                }
                                File file_temp = new File(dir + name);
                                if (file_temp.exists()) {
                                    file_temp.delete();
                                }
                                updateDialog.sendMessage(updateDialog.obtainMessage(100));
                            }

                        } else {
                            Log.v(TAG, "copyFiles: bo qua");
                            // A skipped file still counts as finished for the dialog.
                            updateDialog.sendMessage(updateDialog.obtainMessage(100));
                        }
                    }

                    // Released once the loop ends, whether it ran out or stopped on cancel.
                    if (wakeLock != null) {
                        wakeLock.release();
                    }

                    // Completion listeners fire after a cancel too. Moves call only the move
                    // listener, and copies call only the copy listener.
                    if (onMoveListener != null && move) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onMoveListener.OnComplete();
                                }
                            });
                        }
                    } else if (!move && onCopyListener != null) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCopyListener.OnComplete();
                                }
                            });
                        }
                    }
                    // -1 makes the handler drop queued progress and dismiss the dialog.
                    updateDialog.sendMessage(updateDialog.obtainMessage(-1));

                }
            }).start();
        }

    }

    public static void moveFile(final File file, final String path) {
        ArrayList<File> arr = new ArrayList<>();
        arr.add(file);
        moveFiles(arr, path);
    }

    /**
     * A move is copyFiles with move true.
     */
    public static void moveFiles(final ArrayList<File> files, final String path) {
        copyFiles(files, path, true);
    }

    public static void deleteFile(final File file) {
        final ArrayList<File> files = new ArrayList<File>();
        files.add(file);
        deleteFiles(files);
    }

    /**
     * Deletes on a worker thread with no wake lock. Each file, existing or not, is reported as
     * finished with 100 and an onDelete call.
     */
    public static void deleteFiles(final ArrayList<File> files) {
        action = ACTION_DELETE;
        stop = false;
        if (activity != null) {
            alertDialogProgress.setTotalFile(files.size());
            alertDialogProgress.setTitle(activity.getResources().getString(R.string.delete));
            alertDialogProgress.setMessage(activity.getResources().getString(R.string.progressing));
            alertDialogProgress.setCancel(activity.getResources().getString(R.string.cancel), new AlertDialogProgressFile.OnCancelListener() {

                @Override
                public void onCancel() {
                    stop = true;
                    alertDialogProgress.dismiss();
                }
            });
            alertDialogProgress.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < files.size(); i++) {
                        // The flag is checked before each file, so a cancel lets the current
                        // delete finish first.
                        if (!stop) {
                            final int index = i;
                            File file = files.get(index);
                            if (file.exists()) {
                                file.delete();
                            }
                            updateDialog.sendMessage(updateDialog.obtainMessage(100));
                            if (onDeleteListener != null) {
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onDeleteListener.onDelete(index);
                                        }
                                    });
                                }
                            }
                        } else {
                            break;
                        }
                    }
                    // The dialog is dismissed before onComplete, which also fires after a cancel.
                    updateDialog.sendMessage(updateDialog.obtainMessage(-1));
                    if (onDeleteListener != null) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onDeleteListener.onComplete();
                                }
                            });
                        }

                    }
                }
            }).start();
        }
    }

    /**
     * Packs all files as flat entries into one zip at path. Unlike copy and delete it does not
     * check activity for null, so a FileFunction must have been constructed first.
     */
    public static void zipFiles(final ArrayList<File> files, String path) {

        action = ACTION_COMPRESS;
        alertDialogProgress.setTitle(activity.getResources().getString(R.string.compress));
        alertDialogProgress.setMessage(activity.getResources().getString(R.string.progressing));
        stop = false;
        alertDialogProgress.setTotalFile(files.size());
        alertDialogProgress.setCancel(activity.getResources().getString(R.string.cancel), new AlertDialogProgressFile.OnCancelListener() {

            @Override
            public void onCancel() {
                stop = true;
                alertDialogProgress.dismiss();
            }
        });
        alertDialogProgress.show();
        final PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // The wake lock is acquired on the calling thread before the worker starts, and the worker
        // releases it.
        wakeLock.acquire();
        File file_temp = new File(path);
        // An existing file at path is kept, and the zip gets a timestamped name beside it:
        // "out.zip" becomes "out_123.zip".
        if (file_temp.exists() && file_temp.isFile()) {
            String old_name = file_temp.getName();
            path = path.substring(0, path.length() - old_name.length());
            String new_name = insertNameFile(old_name, "_" + System.currentTimeMillis());
            path = path + new_name;
        }
        final String zipFilePath = path;
        new Thread(new Runnable() {
            long total = 0;
            long progress = 0;
            byte[] buf = new byte[3 * 1024];

            @Override
            public void run() {
                ZipOutputStream zipOutputStream = null;
                FileInputStream fileInputStream = null;
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(zipFilePath);
                    zipOutputStream = new ZipOutputStream(fileOutputStream);
                    int len;
                    for (File file : files) {
                        if (!stop) {
                            // Entries hold only the base name, so folder structure is dropped. Two
                            // files with the same name make putNextEntry throw a ZipException,
                            // which sends the job to the catch branch.
                            ZipEntry zipEntry = new ZipEntry(file.getName());
                            zipOutputStream.putNextEntry(zipEntry);
                            fileInputStream = new FileInputStream(file);
                            // As in copy, available() on the fresh stream serves as the size for
                            // the percentage.
                            total = fileInputStream.available();
                            progress = 0;
                            while ((len = fileInputStream.read(buf)) > 0) {
                                if (!stop) {
                                    zipOutputStream.write(buf, 0, len);
                                    progress += len;
                                    updateDialog.sendMessage(updateDialog.obtainMessage((int) (((float) progress / (float) total) * 100f)));
                                } else {
                                    // After a cancel mid-entry, the stream is closed and nulled so
                                    // the entry is not closed twice. The next iteration, if any
                                    // file remains, deletes the zip.
                                    zipOutputStream.closeEntry();
                                    fileInputStream.close();
                                    fileInputStream = null;
                                    break;
                                }

                            }
                            // Skipped after a cancel, since the cancel branch already closed the
                            // entry and nulled the stream.
                            if (fileInputStream != null) {
                                zipOutputStream.closeEntry();
                                fileInputStream.close();
                            }
                        } else {
                            File file_temp = new File(zipFilePath);
                            if (file_temp.exists()) {
                                file_temp.delete();
                            }
                            break;
                        }
                    }
                    if (wakeLock != null) {
                        wakeLock.release();
                    }
                    updateDialog.sendMessage(updateDialog.obtainMessage(-1));
                    // Closing writes the zip's central directory; until then the archive is
                    // incomplete.
                    zipOutputStream.close();
                    // A cancelled run gets no callback. The listener is cleared after one use, so
                    // a later zip needs it set again.
                    if (onCompressCompleteListener != null && !stop) {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCompressCompleteListener.OnComplete(zipFilePath);
                                    onCompressCompleteListener = null;
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // On an I/O error the streams are closed, the dialog dismissed, an error toast
                    // shown and the partial zip deleted.
                    Log.v(TAG, "zipFiles error :" + e.getMessage());
                    try {
                        if (fileInputStream != null) fileInputStream.close();
                        if (zipOutputStream != null) zipOutputStream.close();
                    } catch (Exception ignored) {
                    }
                    updateDialog.sendMessage(updateDialog.obtainMessage(-1));
                    alertDialogProgress.dismiss();
                    if (activity != null) {
                        // Here the wake lock is released only when activity is non-null.
                        wakeLock.release();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.error_compress, Toast.LENGTH_LONG).show();

                            }
                        });

                    }
                    File file = new File(zipFilePath);
                    if (file.exists()) {
                        file.delete();
                    }

                }
            }
        }).start();
    }

    public static FileFunction.OnCopyListener getOnCopyListener() {
        return onCopyListener;
    }

    /**
     * Listeners are static and stay in place across jobs until they are replaced or reset is
     * called.
     */
    public static void setOnCopyListener(FileFunction.OnCopyListener onCopyListener) {
        FileFunction.onCopyListener = onCopyListener;
    }

    public static void setOnMoveListener(FileFunction.OnMoveListener onMoveListener) {
        FileFunction.onMoveListener = onMoveListener;
    }

    public static void setOnCompressCompleteListener(FileFunction.OnCompressCompleteListener onCompressCompleteListener) {
        FileFunction.onCompressCompleteListener = onCompressCompleteListener;
    }

    public static void setOnErrorListener(FileFunction.OnErrorListener onErrorListener) {
        FileFunction.onErrorListener = onErrorListener;
    }

    public static void setOnDeleteListener(FileFunction.OnDeleteListener onDeleteListener) {
        FileFunction.onDeleteListener = onDeleteListener;
    }

    /**
     * Returns the text from the last dot on, dot included: "a.tar.gz" gives ".gz".
     */
    static String getExtension(String name) {
        int index = name.lastIndexOf(".");
        return name.substring(index);
    }

    /**
     * Keeps the old extension: renameFile("a.txt", "b") gives "b.txt".
     */
    static String renameFile(String name, String new_name) {
        return new_name + getExtension(name);
    }

    /**
     * The insert goes before the last dot, or at the end of a name without one.
     */
    static String insertNameFile(String name, String insert_name) {
        int i = name.lastIndexOf(".");
        if (i < 0) i = name.length();
        // "a.txt" with "_1" gives "a_1.txt", "notes" gives "notes_1", and ".hidden" gives
        // "_1.hidden".
        return name.substring(0, i) + insert_name + name.substring(i);
    }

    /**
     * Clears all five listeners but leaves activity, the dialog and the stop flag as they are.
     */
    public static void reset() {
        onDeleteListener = null;
        onMoveListener = null;
        onErrorListener = null;
        onCopyListener = null;
        onCompressCompleteListener = null;
    }

    public static boolean checkName(String name) {
        // True when the name has one or more characters and none of them is ? ' | * " : > + < / or
        // backslash. An empty name fails.
        return name.matches("[^?'|*\":>+</\\\\]+");
    }

    /**
     * Applies worker messages to the dialog on the Looper thread it was created on, and ignores
     * them while activity is null.
     */
    private static class UpdateProgressHandler extends Handler {
        AlertDialogProgressFile alertDialogProgress;

        public UpdateProgressHandler(AlertDialogProgressFile alertDialogProgress) {
            this.alertDialogProgress = alertDialogProgress;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // -1 closes the dialog, any other value is the progress percentage
            if (activity != null)
                if (msg.what == -1) {
                    // Drops progress messages still queued behind the -1, so they cannot reach the
                    // dismissed dialog.
                    removeCallbacksAndMessages(null);
                    alertDialogProgress.dismiss();
                } else {
                    alertDialogProgress.setProgress(msg.what);
                }
        }
    }

    /**
     * position is the index in the list given to moveFiles, and new_path is the full target path.
     */
    public interface OnMoveListener {
        void OnCompleteFile(int position, String new_path);

        void OnComplete();

    }

    public interface OnCopyListener {
        void OnComplete();
    }

    interface OnCompressCompleteListener {
        void OnComplete(String zipFilePath);

    }

    interface OnErrorListener {
        void onError(int index, String file_name);
    }

    /**
     * onDelete gets the list position of each processed file, and onComplete is called once at the
     * end.
     */
    interface OnDeleteListener {
        void onDelete(int index);

        void onComplete();
    }

}

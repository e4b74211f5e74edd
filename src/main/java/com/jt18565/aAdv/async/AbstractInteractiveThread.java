/*
 * Lets a background thread ask the user something and block until they answer. It also lets that
 * thread show toasts. `messageBox` builds an `AlertDialog` from the requested buttons and posts it
 * to the UI thread with `runOnUiThread`. Each button's click handler writes a `DialogResult` that
 * the worker thread polls every 250 ms until it is marked done. `makeToast` also goes through
 * `runOnUiThread`, because toasts have to be created and shown on the UI thread.
 */
package com.jt18565.aAdv.async;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.widget.Toast;

import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;

public abstract class AbstractInteractiveThread extends Thread {
    public enum ButtonType {
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    };
    
    public enum ResultType {
        BUTTON_POSITIVE,
        BUTTON_NEGATIVE,
        BUTTON_NEUTRAL,
        EXTRA1,
        EXTRA2,
        EXTRA3,
        NO_SUPPORTED_BUTTONS,
        INTERRUPTED
    }
    
    /**
     * Hands a button choice from the UI thread to the waiting worker thread; every accessor is
     * synchronized, so the worker's poll of `isDone` sees what a click handler wrote.
     */
    public final class DialogResult<ResultClass> {
        private ResultType buttonPressed;
        private ResultClass result;
        private boolean done = false;
        
        public synchronized ResultType getButtonPressed() {
            return buttonPressed;
        }
        
        public synchronized ResultClass getResult() {
            return result;
        }
        
        /**
         * Sets both values and marks the result done in one locked step, so a poller never sees
         * done without the button that goes with it.
         */
        public synchronized void setResult(ResultType buttonPressed, ResultClass result) {
            this.buttonPressed = buttonPressed;
            this.result = result;
            this.done = true;
        }
        
        public synchronized boolean isDone() {
            return done;
        }
    }
    
    /**
     * Resolves the title, message and each button label from string resources of `activity`, then
     * delegates to the String overload; it blocks the same way and returns the same values.
     */
    protected ResultType messageBox(Activity activity, int ltitleResource, int lmessageResource, @SuppressWarnings("unchecked") final Pair<ButtonType,Integer>[] lbuttons) {
        String ltitle = activity.getResources().getString(ltitleResource);
        String lmessage = activity.getResources().getString(lmessageResource);
        
        @SuppressWarnings("unchecked")
        Pair<ButtonType,String>[] lbuttons2 = new Pair[lbuttons.length];
        for(int i=0; i < lbuttons.length; i++) {
            lbuttons2[i] = new Pair<ButtonType,String>(lbuttons[i].first, activity.getResources().getString(lbuttons[i].second));
        }
        
        return messageBox(activity, ltitle, lmessage, lbuttons2);
    }
    
    /**
     * Shows a dialog with the given buttons and waits until one of them is pressed.
     *
     * @param activity The activity.
     * @param ltitle The title.
     * @param lmessage The message.
     * @param lbuttons The buttons.
     * @return The result type of the pressed button, NO_SUPPORTED_BUTTONS if there weren't any supported buttons, and INTERRUPTED if the wait was interrupted.
     */
    protected ResultType messageBox(Activity activity, String ltitle, String lmessage, final Pair<ButtonType,String>[] lbuttons) {
        // Shared with the click handlers below; it is the only channel from the UI thread back to
        // this thread.
        final DialogResult<Object> lresilt = new DialogResult<Object>();
        final AlertDialog.Builder ladb = new AlertDialog.Builder(activity);
        // Non-cancelable, so Back cannot close the dialog without setting a result; the wait below
        // ends only on a button click or an interrupt.
        ladb.setTitle(ltitle).setMessage(lmessage).setCancelable(false);
        boolean lisThereGoodButtons = false;
        // Each entry becomes the dialog's positive, neutral or negative button. If a type appears
        // twice, the later setter call replaces the earlier button's label and handler.
        for(final Pair<ButtonType,String> lp : lbuttons) {
            if(lp.first.equals(ButtonType.POSITIVE)) {
                lisThereGoodButtons = true;
                ladb.setPositiveButton(lp.second, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lresilt.setResult(ResultType.BUTTON_POSITIVE, null);
                        Log.d(AAdvConstants.getLogTag(), "EncriptionThread:messageBox Positive");
                    }
                });
            }
            else if(lp.first.equals(ButtonType.NEUTRAL)) {
                lisThereGoodButtons = true;
                ladb.setNeutralButton(lp.second, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lresilt.setResult(ResultType.BUTTON_NEUTRAL, null);
                        Log.d(AAdvConstants.getLogTag(), "EncriptionThread:messageBox Neutral");
                    }
                });
            }
            else if(lp.first.equals(ButtonType.NEGATIVE)) {
                lisThereGoodButtons = true;
                ladb.setNegativeButton(lp.second, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lresilt.setResult(ResultType.BUTTON_NEGATIVE, null);
                        Log.d(AAdvConstants.getLogTag(), "EncriptionThread:messageBox Negative");
                    }
                });
            }
        }
        
        // With an empty array, or no POSITIVE, NEGATIVE or NEUTRAL entry, no dialog is shown and
        // `NO_SUPPORTED_BUTTONS` is returned at once.
        if(lisThereGoodButtons) {
            // The dialog must be shown from the UI thread. This method has to run on a worker
            // thread: on the UI thread the sleep loop would block the very click handler that ends
            // it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ladb.create().show();
                }
            });
            //Wait for the result.
            while(!lresilt.isDone()) {
                try {
                    // Polls four times a second. An interrupt abandons the wait and returns
                    // `INTERRUPTED`, leaving the dialog on screen.
                    sleep(250);
                } catch (InterruptedException e) {
                    Log.d(AAdvConstants.getLogTag(), "Interrupted!", e);
                    return ResultType.INTERRUPTED;
                }
            }
            return lresilt.getButtonPressed();
        }
        
        Log.w(AAdvConstants.getLogTag(), "No supported buttons specified!");
        return ResultType.NO_SUPPORTED_BUTTONS;
    }
    
    
    /**
     * Posts the toast to the UI thread, so any thread may call it; `lduration` goes straight to
     * `Toast.makeText`.
     */
    protected void makeToast(final Activity lactivity, final CharSequence lmsg, final int lduration) {
        lactivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(lactivity, lmsg, lduration).show();
            }
        });
    }
}

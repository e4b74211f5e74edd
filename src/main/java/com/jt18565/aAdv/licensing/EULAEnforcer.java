/*
 * Shows the licence agreement only when it has not already been accepted. The stored acceptance
 * flag, which defaults to false, is read first. If it is true nothing else happens; otherwise an
 * EULATask is started on the shared thread pool with the resource and string ids it needs.
 */
package com.jt18565.aAdv.licensing;

import android.app.Activity;
import android.os.AsyncTask;

import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;

import util.InvalidArgumentException;

public class EULAEnforcer {
    public EULAEnforcer() {
    }

    public void enforceEULA(Activity lmainActivity, int lEULAResourceId, String lEULACharset,
                            int lEULADialogTitleId, int lIagreeId,
                            int lIdisagreeId) {

        try {
            Boolean lagreed = PropertiesProvider.getValue(lmainActivity, AAdvConstants.getPrivateStorage(), AAdvConstants.getEULAStateProperty(), Boolean.FALSE);

            if (lagreed) {
                Log.i(AAdvConstants.getLogTag(), "EULAEnforcer: EULA has been accepted earlier");
                return;
            }
        } catch (InvalidArgumentException e) {
            // A failed read is treated as not accepted, so the agreement is shown again.
            Log.w(AAdvConstants.getLogTag(), "EULAEnforcer: failed to check EULA state", e);
            // we will try to do the EULA again anyway
        }

        new EULATask(lmainActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                lEULAResourceId, lEULACharset, lEULADialogTitleId, lIagreeId,
                lIdisagreeId);
    }


}

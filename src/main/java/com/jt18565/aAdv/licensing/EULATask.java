/*
 * Runs the licence agreement flow as an interactive background task: it loads a raw text resource,
 * presents it in a two-button message dialog and stores the user's answer as the acceptance flag.
 * The five arguments arrive positionally in doWorkInBackground and are copied into fields that
 * retrieveEULA and the dialog setup then read through the accessors. onPostExecute acts on the
 * EULATaskResult: it finishes the activity when the agreement is refused or loading fails, and
 * leaves it running when the agreement is accepted.
 */
package com.jt18565.aAdv.licensing;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.jt18565.aAdv.async.AbstractInteractiveAsyncTask;
import com.jt18565.aAdv.async.MessageDialog;
import com.jt18565.aAdv.async.TaskResumingObject;
import com.jt18565.aAdv.prop.PropertiesProvider;
import com.jt18565.aAdv.util.AAdvConstants;
import com.jt18565.aAdv.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EULATask extends AbstractInteractiveAsyncTask<Object, Object, EULATaskResult> {

    /**
     * Raw resource id of the agreement text; the other four fields hold its charset name and the
     * string ids of the title and both buttons.
     */
    private Integer eULAid;

    private String eULACharset;

    private Integer eULADialogTitleId;

    private Integer iAgreeId;

    private Integer iDisagreeId;


    public EULATask(Activity lmainActivity) {
        super(lmainActivity);
        setResumable(false);
    }


    @Override
    public void fromBundle(Bundle lbundle) {
        // noop at the moment
    }

    @Override
    public void toBundle(Bundle lbundle) {
        // noop at the moment
    }

    /**
     * fromBundle restores nothing, so the arguments passed are the current field values, in the
     * order doWorkInBackground casts them; unless the setters were called first, each is null.
     */
    @Override
    public EULATask execute(Bundle lbundle) {
        this.fromBundle(lbundle);
        return (EULATask) this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                eULAid, eULACharset, eULADialogTitleId, iAgreeId, iDisagreeId);
    }

    @Override
    protected EULATaskResult doWorkInBackground(Object... args) {
        EULATaskResult result;

        // Argument order is fixed: resource id, charset, title id, agree id, disagree id; a
        // mismatch fails these casts before the try below.
        setEULAid((Integer) args[0]);
        seteULACharset((String) args[1]);
        seteULADialogTitleId((Integer) args[2]);
        setiAgreeId((Integer) args[3]);
        setiDisagreeId((Integer) args[4]);

        try {
            // Disagree is registered as the negative button and agree as the positive; any result
            // other than BUTTON_POSITIVE counts as refusal.
            MessageDialog.ResultType lr = messageDialog(
                    getActivity().getResources().getString(geteULADialogTitleId()),
                    this.retrieveEULA(),
                    new MessageDialog.ButtonProp[]{
                            new MessageDialog.ButtonProp(MessageDialog.ButtonType.NEGATIVE,
                                    getActivity().getResources().getString(getiDisagreeId()),
                                    false, true),
                            new MessageDialog.ButtonProp(MessageDialog.ButtonType.POSITIVE,
                                    getActivity().getResources().getString(getiAgreeId()),
                                    false, true)});

            if (lr.equals(MessageDialog.ResultType.BUTTON_POSITIVE)) {
                PropertiesProvider.putValue(this.getActivity(), AAdvConstants.getPrivateStorage(),
                        AAdvConstants.getEULAStateProperty(), Boolean.TRUE);

                result = new EULATaskResult();
            } else {
                // A refusal is written as false explicitly, so the stored flag reflects the latest
                // answer.
                PropertiesProvider.putValue(this.getActivity(), AAdvConstants.getPrivateStorage(),
                        AAdvConstants.getEULAStateProperty(), Boolean.FALSE);

                result = new EULATaskResult(Boolean.FALSE, null);
            }
        } catch (Exception le) {
            Log.w(AAdvConstants.getLogTag(), "Error while gettig EULA", le);
            result = new EULATaskResult(Boolean.FALSE, le.getLocalizedMessage());
        }

        return result;
    }


    @Override
    protected void onPostExecute(EULATaskResult result) {
        super.onPostExecute(result);

        if (!isShutDown()) {
            // Three outcomes: a null OK shows a toast and finishes the activity, false finishes it
            // with only a log line, and true leaves it running.
            if (result.getOK() == null) {
                Log.w(AAdvConstants.getLogTag(),
                        "EULATask: En errorr has occured. Closing the app.");
                Toast.makeText(this.getActivity(), "En errorr has occured while checking license: " + result.getMessage(),
                        Toast.LENGTH_LONG).show();
                this.getActivity().finish();
            } else if (!result.getOK()) {
                Log.w(AAdvConstants.getLogTag(),
                        "EULATask: License agreement was rejected by the user. Closing the app.");
                this.getActivity().finish();
            } else {
                Log.i(AAdvConstants.getLogTag(),
                        "EULATask: License agreement was accepted by the user.");
            }
        }
    }

    private String retrieveEULA() throws IOException {
        ByteArrayOutputStream lbaos = new ByteArrayOutputStream(4096);
        InputStream ls = null;
        try {
            // Copies the stream through a 512-byte buffer into memory, then decodes all bytes at
            // once so multi-byte characters split across reads stay intact.
            byte lbuf[] = new byte[512];


            ls = this.getActivity().getResources().openRawResource(this.getEULAid());


            for (int lread = ls.read(lbuf); lread > 0; lread = ls.read(lbuf)) {
                lbaos.write(lbuf, 0, lread);
            }
        } finally {
            if (ls != null) {
                try {
                    ls.close();
                } catch (Exception e) {
                    // noop
                }
            }

            try {
                lbaos.close();
            } catch (Exception e) {
                // noop we do not expect exception here
            }
        }

        return lbaos.toString(this.geteULACharset());
    }

    public Integer getEULAid() {
        return eULAid;
    }

    public void setEULAid(Integer eULAid) {
        this.eULAid = eULAid;
    }

    /**
     * Synchronized accessors for fields set in doWorkInBackground and read by retrieveEULA and the
     * dialog setup.
     */
    public synchronized String geteULACharset() {
        return eULACharset;
    }

    public synchronized void seteULACharset(String eULACharset) {
        this.eULACharset = eULACharset;
    }

    public synchronized Integer geteULADialogTitleId() {
        return eULADialogTitleId;
    }

    public synchronized void seteULADialogTitleId(Integer eULADialogTitleId) {
        this.eULADialogTitleId = eULADialogTitleId;
    }

    public synchronized Integer getiAgreeId() {
        return iAgreeId;
    }

    public synchronized void setiAgreeId(Integer iAgreeId) {
        this.iAgreeId = iAgreeId;
    }

    public synchronized Integer getiDisagreeId() {
        return iDisagreeId;
    }

    public synchronized void setiDisagreeId(Integer iDisagreeId) {
        this.iDisagreeId = iDisagreeId;
    }

    @Override
    public TaskResumingObject getTaskResumingObject() {
        return this.getActivity() instanceof TaskResumingObject ? (TaskResumingObject) this.getActivity() : null;
    }

}

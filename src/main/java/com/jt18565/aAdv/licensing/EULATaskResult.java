/*
 * Carries the outcome of the EULA task: a tri-state OK flag, true for accepted, false for refused
 * or failed, null for error, plus an optional message.
 */
package com.jt18565.aAdv.licensing;

import java.io.Serializable;

public class EULATaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean OK = null;

    private String message;

    public EULATaskResult() {
        // Null means error
        OK = Boolean.TRUE;
    }

    public EULATaskResult(Boolean oK, String message) {
        super();
        this.OK = oK;
        this.message = message;
    }

    /**
     * Leaves OK null, the state EULATask.onPostExecute treats as an error.
     */
    public EULATaskResult(String message) {
        super();
        this.message = message;
    }

    public synchronized Boolean getOK() {
        return OK;
    }

    public synchronized String getMessage() {
        return message;
    }

}

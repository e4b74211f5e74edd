package util.io;

/**
 * Progress callbacks return an action; onFinished returns nothing, so it cannot ask for a stop.
 */
public interface IOProgressListener {
    /**
     * TaskStopMonitor treats both STOP and STOP_TO_RESUME_LATER as stopped; only the latter counts
     * as resumable.
     */
    public static enum ActionToTake {CONTINUE, STOP, STOP_TO_RESUME_LATER};
    /**
     * The method is to listen to any IO.
     * @param currentRead current read number of bytes from this attempt (starts again on every try).
     * @param totalRead total number of bytes previously read + current read
     * @param totalMAC hash of the total read number of bytes. If null, then random hash has been assumed.
     * @param lenTotal total length. If null then total size is inaccessible.
     * @param percentageDone percentage done. If null then total size of is inaccessible.
     * @return an enumerated value {@link ActionToTake} that tells what to do further: stop (CANCEL), stopToResumeLater (suspend) or continue doing the job  
     */
    public ActionToTake onProgressMade(long currentRead, long totalRead, Long totalMAC, Long lenTotal, Double percentageDone);
    public void onFinished();
}

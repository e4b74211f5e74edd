package com.jt18565.kyss.serving;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.jt18565.aAdv.util.log.Log;
import com.jt18565.kyss.FileBrowserActivity;
import com.jt18565.kyss.KyssConstants;
import com.jt18565.kyss.serving.task.AbstractTaskImpl;
import com.jt18565.kyss.serving.task.UnzipTaskImpl;
import com.jt18565.kyss.serving.task.ZipTaskImpl;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import util.TaskQueue;

/**
 * A service to execute and queue tedious tasks like zip and unzip. This has a
 * pool of maxNumberOfQueues queues. One superviser thread watching the times.
 * 
 * @see TaskQueue
 */
public class TediousTaskService extends Service {

	/* ---- static variables ---- */

	/**
	 * A monitor to protect static shared variables.
	 */
	@SuppressLint("UseValueOf")
	private static Integer staticMonitor = new Integer(0);

	/**
	 * The number of instances.
	 */
	private static int instanceCounter = 0;

	/**
	 * The unique ids for notifications.
	 */
	private static int notificationCounter = 0;

	/* ---- implementation ---- */

	/**
	 * The unique instance id for identifying the instance in the logfile.
	 */
	private int instanceId = 0;

	/**
	 * The total number of queues that can be created.
	 */
	private int maxNumberOfQueues = 8;

	/**
	 * The queue list. Can contain no queue more then maxNumerOfQueues.
	 */
	private final List<TaskQueue> queues = new ArrayList<TaskQueue>();

	/**
	 * This thread will listen to the time and shutdown the instance if not
	 * busy.
	 */
	private Thread superviser = new Thread("TediousTaskServiceSuperviser") {
		/**
		 * Start time for calculating the uptime.
		 */
		private long starttime = 0l;

		@Override
		public void run() {
			// Uptime counts from when the superviser starts, which happens in onCreate.
			starttime = System.currentTimeMillis();
			while (!isInterrupted()) {
				stopIfNotBusy(starttime);
				try {
					// Checks once a minute. The first check runs at zero uptime and never stops
					// the service, so the earliest stop comes at the second check.
					sleep(60000);
				} catch (InterruptedException e) {
					// onDestroy interrupts the thread while it sleeps; leaving the loop ends the
					// thread.
					break;
				}
			}
		}
	};

	/**
	 * Used to show and cancel the notifications of the tasks.
	 */
	protected NotificationManager notificationManager;

	/**
	 * Creates a new TediousTaskService with a instance id.
	 */
	public TediousTaskService() {
		super();
		// Runs before onCreate; ids come from a static counter, so they are unique within the
		// process.
		instanceId = getInstanceId();
	}

	private String getTitleForLog() {
		return "TediousTaskService_" + instanceId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(KyssConstants.getLogTag(), getTitleForLog() + " onCreate");
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		superviser.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(KyssConstants.getLogTag(), getTitleForLog() + " onStartCommand");
		if (intent != null) {
			Serializable lservice = intent.getSerializableExtra(TediousTaskExtras.TASK);
			// Also false for a missing extra. ENCRYPT, DECRYPT, COPY and MOVE pass this check but
			// no branch below adds a task for them.
			if (!(lservice instanceof TediousTaskServices)) {
				Log.w(KyssConstants.getLogTag(), getTitleForLog() + " onStartCommand: "
						+ "wrong value for TediousTaskServies " + lservice);
			} else {
				if (TediousTaskServices.ZIP.equals(lservice)) {
					List<String> lsrcs = intent.getStringArrayListExtra(TediousTaskExtras.ZIP_SOURCES);
					String ldst = intent.getStringExtra(TediousTaskExtras.ZIP_DESTINATION);
					addTask(new TediousTask(new ZipTaskImpl(lsrcs, ldst), startId));
				}
				if (TediousTaskServices.UNZIP.equals(lservice)) {
					String lsrc = intent.getStringExtra(TediousTaskExtras.UNZIP_SOURCE);
					String ldst = intent.getStringExtra(TediousTaskExtras.UNZIP_DESTINATION);
					Serializable loverwrite = intent.getSerializableExtra(TediousTaskExtras.UNZIP_OVERWRITE);
					// Used when the extra is missing or of another type.
					TediousTaskOverwrites ldoOver = TediousTaskOverwrites.OVERWRITE_ALL;
					if (loverwrite instanceof TediousTaskOverwrites) {
						ldoOver = (TediousTaskOverwrites) loverwrite;
					}
					addTask(new TediousTask(new UnzipTaskImpl(lsrc, ldst, ldoOver), startId));
				}

			}
		}
		// After the process is killed the system does not recreate the service for these starts,
		// so queued tasks are not redelivered.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent lintent) {
		// Binding is not supported; the service is only used through startService.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(KyssConstants.getLogTag(), getTitleForLog() + " onDestroy");
		// Queues are only interrupted here; nothing waits for running tasks to end.
		superviser.interrupt();
		for (TaskQueue lq : queues) {
			lq.interrupt();
		}
	}

	/*---- implementation ---- */

	/**
	 * Get the laziest queue and adds the task. If needed adds a new queue. Task
	 * will be started in the queues thread.
	 * 
	 * @param task
	 */
	protected synchronized void addTask(TediousTask task) {
		// getLaziestQueue creates a queue when none fits, so the index is always valid.
		queues.get(getLaziestQueue()).addTask(task);
	}

	/**
	 * Gets the laziest queue.
	 * 
	 * @return the index of the laziest queue, 0 for a new queue.
	 */
	protected synchronized int getLaziestQueue() {
		int laziest = 0;
		if (!queues.isEmpty()) {
			long ldifficulty = queues.get(0).getQueueDifficulty();
			for (int q = 1; q < queues.size(); q++) {
				long lpd = queues.get(q).getQueueDifficulty();
				// Strict comparison keeps the lower index on ties. For example, difficulties [5,
				// 3, 3] give index 1.
				if (ldifficulty > lpd) {
					laziest = q;
					ldifficulty = lpd;
				}

			}
			// create new queue if the laziest is still busy
			if (queues.size() < maxNumberOfQueues && queues.get(laziest).isBusy()) {
				// The new queue is started before its index is returned. At the cap of
				// maxNumberOfQueues a busy queue is reused.
				queues.add(new TaskQueue());
				queues.get(queues.size() - 1).start();
				laziest = queues.size() - 1;
			}
		} else {
			// First call: the list is empty, so queue 0 is created and laziest stays 0.
			queues.add(new TaskQueue());
			queues.get(0).start();
		}
		return laziest;

	}

	/**
	 * Stops the service if no queue isbusy.
	 * 
	 * @param lstarttime
	 */
	protected synchronized void stopIfNotBusy(long lstarttime) {
		boolean lisBusy = false;
		for (TaskQueue lq : queues) {
			// Once a busy queue is found the flag stays true; the loop does not stop early.
			if (lisBusy || lq.isBusy()) {
				lisBusy = true;
			}
		}
		long lcurrenttime = System.currentTimeMillis();
		// Needs no busy queue and more than 60000 ms (one minute) since start. This method and
		// addTask share the service lock, so no task is queued between the check and stopSelf.
		if (!lisBusy && (lcurrenttime - lstarttime > 60000l)) {
			stopSelf();
		}
	}

	/**
	 * Gets a unique id for the instance logs. It starts with 1.
	 * 
	 * @return
	 */
	public static int getInstanceId() {
		synchronized (staticMonitor) {
			// Pre-increment, so the first id is 1.
			return ++instanceCounter;
		}
	}

	/**
	 * Get a unique id for the notifications. StartValue is 1.
	 * 
	 * @return
	 */
	public static int getNotificationId() {
		synchronized (staticMonitor) {
			// One counter serves both task and progress notifications, so their ids never collide
			// within the process.
			notificationCounter++;
			Log.i(KyssConstants.getLogTag(), TediousTaskService.class.getCanonicalName() + " getNotificationId:"
					+ notificationCounter);
			return notificationCounter;
		}
	}

	/**
	 * An internal task implementation that also dispatches the notifications
	 * of its task.
	 */
	protected class TediousTask implements TaskQueue.Task, NotificationDispatcher {
		/**
		 * The start id as in {@link Service#stopSelfResult(int)}
		 */
		private int startId = 0;

		/**
		 * Id of the notification referenced to this task. In the single
		 * notification.
		 */
		private int notificationId = 0;
		private AbstractTaskImpl taskToDo = null;
		protected NotificationCompat.Builder progressNB = null;
		/**
		 * The ID of the progress notification
		 */
		private Integer progressNotificationId;
		/**
		 * Will be set to true by calling {@link #removeProgressNotification()},
		 * {@link #showProgressNotification} will do nothing if true.
		 */
		private boolean progressDestroyead = false;

		public TediousTask(AbstractTaskImpl ltaskToDo, int lstartId) {
			this.startId = lstartId;
			this.taskToDo = ltaskToDo;
			// The dispatcher is attached before the task can run. The notification id is reserved
			// on the thread calling onStartCommand.
			this.taskToDo.setNotificationDispatcher(this);
			notificationId = getNotificationId();
		}

		@Override
		public void execute() {
			taskToDo.execute();
		}

		@Override
		public long getDifficulty() {
			return taskToDo.getDifficulty();
		}

		public int getStartId() {
			return startId;
		}

		@Override
		public void showNotification(int lsmallIconId, int largeIconId, String lfirstLine) {
			showNotification(lsmallIconId, largeIconId, lfirstLine, null);
		}

		@Override
		public void showNotification(int lsmallIconId, int largeIconId, String lfirstLine, String lsconDline) {
			showNotification(lsmallIconId, largeIconId, lfirstLine, lsconDline, null);

		}

		@Override
		public synchronized void showNotification(int lsmallIconId, int largeIconId, String lfirstLine,
				String lsconDline, File lpendingFile) {
			// Each call builds a new notification under the same notificationId, replacing the
			// previous one. Auto-cancel removes it when tapped.
			NotificationCompat.Builder lnBuilder = new NotificationCompat.Builder(getApplicationContext()).setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(lsmallIconId).setLargeIcon(
					BitmapFactory.decodeResource(getResources(), largeIconId)).setContentTitle(lfirstLine);
			if (lsconDline != null) {
				lnBuilder.setContentText(lsconDline);
			}
			if (lpendingFile != null) {
				// Opens FileBrowserActivity with the file URI as data.
				PendingIntent lintent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(Intent.ACTION_SEARCH, Uri.fromFile(lpendingFile), getApplicationContext(), FileBrowserActivity.class), 0);
				lnBuilder.setContentIntent(lintent);
			}
			Notification lnotification = lnBuilder.build();
			notificationManager.notify(notificationId, lnotification);

		}

		@Override
		public void showProgressNotification(int lsmallIconId, int largeIconId, String lfirstLine, String lseconDline,
				int lprogress, int lmax) {
			showProgressNotification(lsmallIconId, largeIconId, lfirstLine, lseconDline, new ProgressValues(lprogress,
					lmax));
		}

		@Override
		public void showProgressNotification(int lsmallIconId, int largeIconId, String lfirstLine, String lseconDline,
				Double lprogress) {
			showProgressNotification(lsmallIconId, largeIconId, lfirstLine, lseconDline, new ProgressValues(lprogress));

		}

		@SuppressLint("UseValueOf")
		private synchronized void showProgressNotification(int lsmallIconId, int largeIconId, String lfirstLine,
				String lseconDline, ProgressValues lprogress) {
			// After removeProgressNotification, a late update must not bring back the cancelled
			// notification.
			if (!progressDestroyead) {
				if (progressNotificationId == null) {
					// Reserved lazily on the first update, separate from notificationId.
					progressNotificationId = new Integer(
							getNotificationId());
				}
				// Built once: the icons and title come from the first call; later calls only
				// change text and progress.
				if (progressNB == null) {
					progressNB = new NotificationCompat.Builder(getApplicationContext()).setOngoing(true).setSmallIcon(
							lsmallIconId).setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconId)).setContentTitle(
							lfirstLine);
				}
				progressNB.setContentText(lseconDline);
				if (lprogress.isPercentage()) {
					// The bar takes the truncated value, and the info uses two decimals; for
					// example 5.5 shows as "5.50%".
					progressNB.setProgress(100, lprogress.getPercentage().intValue(), false);
					progressNB.setContentInfo(String.format("%1$4.2f", lprogress.getPercentage()) + "%");
				} else {
					progressNB.setProgress(lprogress.getMax(), lprogress.getProgress(), false);
					// For example, progress 3 and max 10 show "3 of 10".
					progressNB.setContentInfo(lprogress.progress + " of " + lprogress.getMax());
				}
				Log.d(KyssConstants.getLogTag(), " progress: " + lprogress);
				Notification lnotification = progressNB.build();
				notificationManager.notify(progressNotificationId, lnotification);
			}
		}

		@Override
		public synchronized void removeProgressNotification() {
			progressDestroyead = true;
			if (progressNotificationId != null) {
				// Only cancels if a progress notification was ever shown.
				notificationManager.cancel(progressNotificationId);
			}
		}

		@Override
		public Context getContext() {
			return getApplicationContext();
		}

		/**
		 * Class for storing progress values.
		 */
		private class ProgressValues {
			Double percentage;
			int progress;
			int max;

			public ProgressValues(Double percentage) {
				// A null Double makes isPercentage false, so the counts branch shows "0 of 0".
				this.percentage = percentage;
			}

			public ProgressValues(int progress, int max) {
				this.progress = progress;
				this.max = max;
			}

			public Double getPercentage() {
				return percentage;
			}

			public int getProgress() {
				return progress;
			}

			public int getMax() {
				return max;
			}

			public boolean isPercentage() {
				return percentage != null;
			}
		}

	}

}

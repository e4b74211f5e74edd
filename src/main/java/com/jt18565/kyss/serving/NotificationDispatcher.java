package com.jt18565.kyss.serving;

import android.content.Context;

import java.io.File;

/**
 * Lets a long-running task report status without touching Android notification code.
 * TediousTaskService.TediousTask implements it and owns the notification ids, so a task only
 * passes icons, text and progress.
 */
public interface NotificationDispatcher {
	/**
	 * Shows a new Notification with the given notificationId.
	 * 
	 * @param smallIconId
	 *            The resource ID of the drawable to use as the icon in the
	 *            status bar.
	 * @param largeIconId
	 *            The resource ID of the drawable to use as the large icon.
	 * @param contentTitle
	 *            The title of the notification.
	 */
	public void showNotification(int smallIconId, int largeIconId, String contentTitle);

	/**
	 * Shows a new Notification with the given notificationId.
	 * 
	 * @param smallIconId
	 *            The resource ID of the drawable to use as the icon in the
	 *            status bar.
	 * @param largeIconId
	 *            The resource ID of the drawable to use as the large icon.
	 * @param contentTitle
	 *            The title of the notification.
	 * @param contentText
	 *            The text of the notification.
	 */
	public void showNotification(int smallIconId, int largeIconId, String contentTitle, String contentText);

	/**
	 * Shows a new Notification with the given notificationId.
	 * 
	 * @param smallIconId
	 *            The resource ID of the drawable to use as the icon in the
	 *            status bar.
	 * @param largeIconId
	 *            The resource ID of the drawable to use as the large icon.
	 * @param contentTitle
	 *            The title of the notification.
	 * @param contentText
	 *            The text of the notification.
	 * @param file
	 *            The file for the navigate intent, if null, not passed.
	 */
	public void showNotification(int smallIconId, int largeIconId, String contentTitle, String contentText, File file);

	/**
	 * Shows a new notification with the given notificationId. Ths notification
	 * will have a progress bar.
	 * 
	 * @param smallIconId
	 *            The resource ID of the drawable to use as the icon in the
	 *            status bar.
	 * @param largeIconId
	 *            The resource ID of the drawable to use as the large icon.
	 * @param contentTitle
	 *            The title of the notification.
	 * @param contentText
	 *            The text of the notification.
	 * @param percentage
	 *            the percentage to indicate.
	 */
	public void showProgressNotification(int smallIconId, int largeIconId, String contentTitle, String contentText,
			Double percentage);

	/**
	 * Shows a new notification with the given notificationId. Ths notification
	 * will have a progress bar.
	 * 
	 * @param smallIconId
	 *            The resource ID of the drawable to use as the icon in the
	 *            status bar.
	 * @param largeIconId
	 *            The resource ID of the drawable to use as the large icon.
	 * @param contentTitle
	 *            The title of the notification.
	 * @param contentText
	 *            The text of the notification.
	 * @param progress
	 *            The current progress
	 * @param max
	 *            The current max value.
	 */

	public void showProgressNotification(int smallIconId, int largeIconId, String contentTitle, String contentText,
			int progress, int max);

	/**
	 * Cancels the progress notification. In TediousTaskService every later progress call is then
	 * ignored, so call it only once the task has finished reporting progress.
	 */
	public void removeProgressNotification();

	/**
	 * The context a task may use for resources or strings. The TediousTaskService implementation
	 * returns the application context, not the service.
	 */
	public Context getContext();
}

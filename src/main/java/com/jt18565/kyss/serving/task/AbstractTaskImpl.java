/*
 * Base for queued tasks that holds a notification dispatcher and reaches the Android resources
 * through that dispatcher's context.
 */
package com.jt18565.kyss.serving.task;

import android.content.res.Resources;

import com.jt18565.kyss.serving.NotificationDispatcher;

import util.TaskQueue;

public abstract class AbstractTaskImpl implements TaskQueue.Task {

  private NotificationDispatcher notificationDispatcher;

  public NotificationDispatcher getNotificationDispatcher() {
    return notificationDispatcher;
  }

  public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher) {
    this.notificationDispatcher = notificationDispatcher;
  }

  /**
   * The dispatcher must be set before this is called, or the call fails.
   */
  public Resources getResources() {
    return notificationDispatcher.getContext().getResources();
  }
}

package com.jt18565.kyss.task;

import com.jt18565.aAdv.prop.NamedProperty;

/**
 * Property bound to a task.
 * Property key is <code>"com.jt18565.kyss.task_" + taskId + "_" + name</code>.
 */
public class TaskProperty<V> extends NamedProperty<V> {

  private static final long serialVersionUID = 1L;

  private int taskId;

  public TaskProperty(int taskId, String name, Class<V> klass, V defVal) {
    // For task 3 and name "x", the key is "com.jt18565.kyss.task_3_x". The same id and name always
    // give the same key.
    super("com.jt18565.kyss.task_" + taskId + "_" + name, klass, defVal);
    this.taskId = taskId;
  }

  public int getTaskId() {
    return taskId;
  }
}

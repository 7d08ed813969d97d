/*
 * Implements the file-system service's calculate call by submitting a FileSystemTask built with
 * argument 1 to the shared executor.
 */
package com.bytedance.android.input.basic.data_storage.impl;

import com.bytedance.android.doubaoime.FileSystemTask;
import com.bytedance.android.input.basic.data_storage.api.ImeFileSystem;
import com.ss.android.ugc.aweme.framework.services.annotation.ServiceImpl;

import f5.ExecutorHolder;

import q4.TaskLogger;

/**
 * {@link ImeFileSystem} 的默认实现。
 *
 * <p>会向线程池提交 IO 任务，提交失败时通过 {@link TaskLogger} 记录失败原因。
 */
@ServiceImpl
public final class ImeFileSystemImpl implements ImeFileSystem {
  @Override
  public void calculate() {
    // 提交 IO 任务
    try {
      ExecutorHolder.getExecutor().execute(new FileSystemTask(FileSystemTask.CALCULATE));
    } catch (Throwable tr) {
      // A rejected or failing submission is logged and swallowed, so calculate never throws.
      TaskLogger.logError("submit_io_task", tr);
    }
  }
}

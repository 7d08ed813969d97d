package com.bytedance.android.input.basic.data_storage.file;

/**
 * IME 文件/目录类型。
 */
public enum ImeFileType {
  /** 普通文件。 */
  FILE,

  /** 目录。 */
  DIRECTORY,

  /** 符号链接。 */
  LINK,

  /** 其他类型。 */
  OTHER
}

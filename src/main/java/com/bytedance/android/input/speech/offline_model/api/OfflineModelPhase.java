package com.bytedance.android.input.speech.offline_model.api;

/**
 * 离线识别模型流程阶段。
 */
public enum OfflineModelPhase {

  /** 空闲状态。 */
  IDLE,

  /** 等待 Wi-Fi 网络。 */
  WAITING_WIFI,

  /** 正在准备模型资源。 */
  PREPARING,

  /** 正在下载。 */
  DOWNLOADING,

  /** 正在校验。 */
  VERIFYING,

  /** 已暂停。 */
  PAUSED,

  /** 失败。 */
  FAILED,

  /** 离线识别可用。 */
  ENABLED,

  /** 等待网络。 */
  WAITING_NETWORK;
}

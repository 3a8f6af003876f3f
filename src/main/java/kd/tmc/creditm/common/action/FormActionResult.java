package kd.tmc.creditm.common.action;

/**
 * 界面动作执行结果
 */
public enum FormActionResult {
    SUCCESS, FAIL
}

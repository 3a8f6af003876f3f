/*
 * The outcome of an action run on a form (the credit selection form's actions): success or failure.
 */
package kd.tmc.creditm.common.action;

/**
 * 界面动作执行结果
 */
public enum FormActionResult {
    SUCCESS, FAIL
}

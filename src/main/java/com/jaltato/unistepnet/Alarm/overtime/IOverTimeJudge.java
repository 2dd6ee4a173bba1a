/*
 * Contract with two actions, each taking only an integer type code.
 */
package com.jaltato.unistepnet.Alarm.overtime;

/**
 * 超时判断接口
 */
public interface IOverTimeJudge {
    public void sendSingleTime(int type);
    public void sendTimeAlarm(int type);
}

/*
 * Callback that receives a user id, an integer type and a long time.
 */
package com.jaltato.unistepnet.Alarm.overtime;

/**
 * 超时回调事件
 */
public interface IOverTimeJudgeListener {
    public void overTime(int userId,int type,long time);
}

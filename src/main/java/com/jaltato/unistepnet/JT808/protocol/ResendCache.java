/*
 * Keeps a map of Integer keys to Integer values that callers fill directly through the public
 * field. It answers lookups on that map: whether a key is present, whether a value is present, and
 * which key holds a given value.
 */
package com.jaltato.unistepnet.JT808.protocol;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 消息重传缓存
 */

public class ResendCache
{
    // 缓存列表
    public Map<Integer, Integer> sentMessages = new HashMap<Integer, Integer>();

    public ResendCache()
    {
        init();
    }

    private void init()
    {
    }

    // 判断msgid是否需要重传
    public boolean isNeedResend(int msgid)
    {
            if (!sentMessages.isEmpty())
            {
                Log.i("tt", "isNeedReSend,msgId=" + msgid);
                if (sentMessages.containsKey(msgid))
                {
                    Log.i("tt", "isNeedReSend---true");
                    return true;
                }
            }
        return false;
    }


    /**
     * 判断sentMessages中是否包含对应的value
     * @param value
     * @return
     */
    public boolean hasValue(int value){
        if(!sentMessages.isEmpty()){
            if(sentMessages.containsValue(value)){
                return true;
            }
        }
        return false;
    }

    /**
     * 根据value获取对应的key
     */

    public int getKeyByValue(int value){
        if(!sentMessages.isEmpty()){
            // Scans entries in HashMap iteration order and returns the first key whose value
            // matches; when several keys share that value, any one of them may come back.
            Iterator iterator = sentMessages.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry mapentry = (Map.Entry) iterator.next();
                System.out.println(mapentry.getKey() + "\t"
                        + mapentry.getValue());
                if(value==(int)mapentry.getValue()){
                    return (int)mapentry.getKey();
                }
            }
        }
        // 0 is returned both when nothing matches and when the matching key is itself 0.
        return 0;
    }

}

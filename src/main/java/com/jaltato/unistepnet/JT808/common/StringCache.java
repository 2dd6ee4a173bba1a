/*
 * Holds one process-wide, mutable String-to-String map that any code can read or replace.
 */
package com.jaltato.unistepnet.JT808.common;

import java.util.HashMap;
import java.util.Map;

public class StringCache
 {
     // 静态字符串映射表
    public static Map<String, String> entries = new HashMap<>();
    
}

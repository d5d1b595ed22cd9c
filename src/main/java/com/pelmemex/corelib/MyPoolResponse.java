/*
 * Maps the pool API's JSON reply, with its code, data and message, through fastjson; code 200
 * means success.
 */
package com.pelmemex.corelib;

import com.alibaba.fastjson.JSON;

// Api请求的JSON数据
public class MyPoolResponse
{
    public int code;
    public MyPoolData data;
    public String message;

    public int getCode()
    {
        return code;
    }

    public boolean isSuc()
    {
        return code == 200;
    }

    /**
     * True only when the data object holds at least one item; MyPool requires this before it uses
     * a cached copy.
     */
    public boolean hasData()
    {
        return data != null && data.hasList();
    }

    public MyPoolData getData()
    {
        return data;
    }

    public static MyPoolResponse parseFromJson(String json)
    {
        return JSON.parseObject(json, MyPoolResponse.class);
    }
}

/*
 * Result envelope handed back to the page. CreateSuccess sets the code to MyErrorCode.Success, and
 * CreateError leaves data null, so any caller can tell the two apart by the code alone.
 */
package com.pelmemex.corelib;

// 回传给网页的结果，由 fastjson 转为 JSON
public class MyResponse
{
    public int code;
    public String message;
    public Object data;

    public static MyResponse CreateSuccess(String message, Object data)
    {
        MyResponse res = new MyResponse();
        res.code = MyErrorCode.Success;
        res.message = message;
        res.data = data;
        return res;
    }

    public static MyResponse CreateError(int code, String message)
    {
        MyResponse res = new MyResponse();
        res.code = code;
        res.message = message;
        return res;
    }
}

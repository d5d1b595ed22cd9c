/*
 * Parses the bundled pool list from a string resource with fastjson. It returns null when the
 * resource string is empty, when it parses to null, or when parsing throws; a thrown error is also
 * logged under the MY_APP_DATA tag.
 */
package com.pelmemex.corelib;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.List;

import static com.pelmemex.corelib.MyConst.K_STRING_POOL_DATA;

// 读取 App 内置的域名池（字符串资源，格式与 API 返回的 data 相同）
public class MyXmlPoolHelper
{
    public static List<MyPoolListItem> getXmlList()
    {
        String str = MyContext.GetResString(K_STRING_POOL_DATA);
        if(str.isEmpty())
            return null;
        try {
            MyPoolData data = JSON.parseObject(str, MyPoolData.class);
            return data != null ? data.getLists() : null;
        } catch (Exception e) {
            Log.e("MY_APP_DATA", "getXmlList failure: ", e);
            return null;
        }
    }
}

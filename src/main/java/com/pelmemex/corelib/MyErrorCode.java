/*
 * Integer error code constants: 0 for success and -800 for an unknown failure.
 */
package com.pelmemex.corelib;

// 目的就是定义一堆的ErrorCode,而不是定义任何的方法或属性
public class MyErrorCode
{
    public static final int Success = 0;
    public static final int Unknown = -800;
}

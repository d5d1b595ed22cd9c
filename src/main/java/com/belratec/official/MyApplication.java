/*
 * Application class whose startup only runs the CoreApplication base behaviour.
 */
package com.belratec.official;

import com.pelmemex.corelib.CoreApplication;

public class MyApplication extends CoreApplication {
    @Override
    public void onCreate() {
        super.onCreate();

    }
}

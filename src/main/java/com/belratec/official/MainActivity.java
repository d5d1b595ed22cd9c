/*
 * Sets up the main screen: runs the base activity's startup, registers this activity as both
 * activity and context in MyContext, then calls Init.
 */
package com.belratec.official;

import android.os.Bundle;

import com.pelmemex.corelib.MyContext;
import com.pelmemex.corelib.PoolMainActivity;

public class MainActivity extends PoolMainActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnCoreCreate();
        MyContext.SetActivity(this);
        MyContext.SetContext(this);
        Init();
    }


}

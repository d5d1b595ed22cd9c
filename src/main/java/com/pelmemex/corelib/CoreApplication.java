/*
 * Stores the application in MyContext first, then starts Adjust, because MyAdjust.Init reads
 * MyContext.App.
 */
package com.pelmemex.corelib;

import android.app.Application;

public class CoreApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		MyContext.SetApp(this);
		MyAdjust.Init();
	}
}

/*
 * Replaces the base activity's start. It loads the pool config from the bundled resource, reads
 * the event app id and key from manifest meta-data, and calls loadGameUrl only once
 * MyPoolHandler's API check reports a game URL.
 */
package com.pelmemex.corelib;

import static com.pelmemex.corelib.MyConst.K_META_EVENT_APP_ID;
import static com.pelmemex.corelib.MyConst.K_META_EVENT_APP_KEY;

// 先检测域名池，再载入检测出的游戏地址
public class PoolMainActivity extends CoreMainActivity {

	@Override
	protected void loadUrl(MyFirebase firebase) {
		MyPool.InitConfigFromXML();
		int appId = MyContext.GetMetaDataInt(K_META_EVENT_APP_ID);
		String appKey = MyContext.GetMetaData(K_META_EVENT_APP_KEY);
		new MyPoolHandler(appId, appKey, new MyPoolHandler.CheckPoolCallback() {
			@Override
			public void OnFinish(String gameUrl) {
				loadGameUrl(firebase, gameUrl);
			}
		}).CheckApi();
	}
}

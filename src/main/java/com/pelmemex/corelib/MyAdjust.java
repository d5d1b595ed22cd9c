/*
 * Keeps process-wide Adjust state in static fields. Init, called from CoreApplication.onCreate,
 * reads the token and the OAID flag from metadata, starts the Adjust SDK when a token exists, and
 * fills ad identifiers as the SDK and the Huawei identifier client return them. The getters turn
 * unset identifiers into empty strings for CoreMainActivity's URL building. OnResume and OnPause
 * forward the activity lifecycle only when Adjust is enabled.
 */
package com.pelmemex.corelib;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.oaid.AdjustOaid;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;

import static com.pelmemex.corelib.MyConst.K_META_ADJUST_TOKEN;
import static com.pelmemex.corelib.MyConst.K_META_ADJUST_USE_OAID;

public class MyAdjust {
    static public String adjustToken = "";
    static public String gadid;
    static public String oaid;
    static public String adjustId;
    static public boolean useOaid;

    static public void Init(){

        adjustToken = MyContext.GetMetaData(K_META_ADJUST_TOKEN);
        // Only a metadata value of exactly 1 turns OAID reading on.
        useOaid = (MyContext.GetMetaDataInt(K_META_ADJUST_USE_OAID) == 1);

        if(HasAdjust()){
            AdjustConfig adjustConfig = new AdjustConfig(MyContext.App, adjustToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
            adjustConfig.setLogLevel(LogLevel.ERROR);

            // OAID reading is set up before Adjust.onCreate starts the SDK.
            if(useOaid) {
                InitAdjustOaid();
                InitHuaWeiOaid();
            }

            Adjust.onCreate(adjustConfig);

            // The id may not be available yet right after start, in which case GetAdjustId returns
            // an empty string.
            adjustId = Adjust.getAdid();

            Adjust.getGoogleAdId(MyContext.App, new OnDeviceIdsRead() {
                @Override
                public void onGoogleAdIdRead(String googleAdId) {
                    // A null or empty id leaves gadid unset, so GetGoogleAdId returns "".
                    if (googleAdId != null && !googleAdId.isEmpty()) {
                        gadid = googleAdId;
                    }
                }
            });
        }
    }

    public static void InitAdjustOaid() {
        try {
            AdjustOaid.readOaid(MyContext.App);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static public String GetAdjustToken(){
        return adjustToken != null ? adjustToken : "";
    }

    static public String GetGoogleAdId(){
        return gadid != null ? gadid : "";
    }

    static public String GetAdjustId(){
        return adjustId != null ? adjustId : "";
    }

    static public boolean HasAdjust(){
        // True when the token from metadata is non-empty. It gates Init, OnResume, OnPause and the
        // longer load delay in CoreMainActivity.
        return !adjustToken.isEmpty();
    }

    static public String GetOaid(){
        return oaid != null ? oaid : "";
    }

    public static void InitHuaWeiOaid() {
        // Repeats the flag check so that direct calls do nothing when OAID is off.
        if (!useOaid) return;

        // The lookup runs on its own thread, so oaid is set some time after Init returns. It is
        // never set if the call throws IOException or returns null info.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(MyContext.App);
                    if (info != null) {
                        Log.i("MY_APP_DATA", "getAdvertisingIdInfo id=" + info.getId() + ", isLimitAdTrackingEnabled=" + info.isLimitAdTrackingEnabled());
                        oaid = info.getId();
                    }
                } catch (IOException e) {
                    Log.i("MY_APP_DATA", "getAdvertisingIdInfo Exception: " + e.toString());
                }
            }
        };
        thread.start();
    }

    public static void OnResume(){
        if(!HasAdjust()) return;

        Adjust.onResume();
    }

    public static void OnPause(){
        if(!HasAdjust()) return;

        Adjust.onPause();
    }
}

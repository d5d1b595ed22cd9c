/*
 * Holds shared constants: request codes, the orientation names matched by
 * CoreMainActivity.setOrientation, and the metadata keys read through MyContext.GetMetaData and
 * GetMetaDataInt.
 */
package com.pelmemex.corelib;

public class MyConst {
    /**
     * The three request codes differ so that onActivityResult can tell the results apart.
     */
    static public final int FILE_CHOOSER_RESULT_CODE = 170001;
    static public final int CAMERA_REQUEST_CODE = 170002;
    static public final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 170003;

    /**
     * setOrientation compares these exactly and case-sensitively.
     */
    static public final String ORIENTATION_PORTRAIT = "PORTRAIT";
    static public final String ORIENTATION_LANDSCAPE = "LANDSCAPE";
    static public final String ORIENTATION_AUTO = "AUTO";

    static public final int POOL_TYPE_GAME = 1; // 進遊戲池用
    static public final int POOL_TYPE_API = 2;  // 用來呼叫A-API

    // K開頭的用來定義Meta Field
    static public final String K_META_GAME_URL = "game_url";
    /**
     * Read as an integer, as is adjust_use_oaid, where only the value 1 turns OAID on.
     */
    static public final String K_META_DEFAULT_CHANNEL = "default_channel";
    static public final String K_META_POOL_FILE_NAME = "pool_name";
    static public final String K_META_FALLBACK_URL = "fallback_url";
    static public final String K_META_EVENT_APP_ID = "event_app_id";
    static public final String K_META_EVENT_APP_KEY = "event_app_key";
    static public final String K_META_CHANNEL_ID = "channel_id";
    static public final String K_META_CHANNEL_NAME = "channel_name";
    static public final String K_META_ADJUST_TOKEN = "adjust_token";
    static public final String K_META_ADJUST_USE_OAID = "adjust_use_oaid";
    static public final String K_STRING_POOL_DATA = "pool_data";




}

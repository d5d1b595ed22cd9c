/*
 * Saves a base64 image from the page into the shared image collection through the ContentResolver.
 * The bytes are first checked to be a decodable bitmap. Every outcome, including failure, is
 * returned as a MyResponse, and on success data is the new item's Uri string.
 */
package com.pelmemex.corelib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

public class MySaveImg {
    // 将网页传来的 base64 图片存入系统相册，成功时 data 为图片的 Uri
    public static MyResponse saveBase64PNG(String mimeType, String base64Data) {
        if (base64Data == null || base64Data.isEmpty()) {
            return MyResponse.CreateError(MyErrorCode.Unknown, "empty image data");
        }
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            // The decoded Bitmap is used only as a check and then dropped, so the stored file
            // keeps the page's original bytes and encoding.
            if (BitmapFactory.decodeByteArray(bytes, 0, bytes.length) == null) {
                return MyResponse.CreateError(MyErrorCode.Unknown, "undecodable image data");
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            // RELATIVE_PATH exists only from Android 10 on; on older versions the provider chooses
            // the folder itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            }
            ContentResolver resolver = MyContext.AppContext.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return MyResponse.CreateError(MyErrorCode.Unknown, "cannot create the image");
            }
            // try-with-resources closes the stream even if write throws, and the IOException is
            // then caught below.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                out.write(bytes);
            }
            return MyResponse.CreateSuccess("", uri.toString());
        } catch (IllegalArgumentException | IOException e) {
            return MyResponse.CreateError(MyErrorCode.Unknown, e.getMessage());
        }
    }
}

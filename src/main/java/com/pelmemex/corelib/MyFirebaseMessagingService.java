/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed registration token is written into
 * MyFirebase.FirebaseToken. An incoming message with a notification payload is only logged when
 * the app is in the foreground, and is posted as a system notification otherwise. A message
 * without a notification payload produces only the sender log line. Posting resolves the launcher
 * icon through MyContext, so MyContext.AppContext must be set by then, and nothing is posted while
 * the notification permission is not granted.
 */
package com.pelmemex.corelib;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d("MY_APP_DATA", "Refreshed token: " + token);
        // Overwriting the cache makes the next MyFirebase.GetToken return this token without
        // fetching.
        MyFirebase.FirebaseToken = token;
    }

    /**
     * Foreground means a running process named after the package with IMPORTANCE_FOREGROUND; a
     * null process list counts as background.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    private void handleForegroundMessage(RemoteMessage remoteMessage) {
        // Handle foreground message as needed
        if (remoteMessage.getNotification() == null) {
            return;
        }
        Log.i("MY_APP_DATA", "fcm foreground:" + remoteMessage.getNotification().getBody());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        Log.d("MY_APP_DATA", "From: " + remoteMessage.getFrom());

        // 在这里处理接收到的通知消息
        /*
        * 只是需要判断应用程序是否处于后台，并根据情况显示通知
        * 这可以通过检查应用程序是否在前台运行来完成
        * */
        if (isAppInForeground()) {
            // 应用程序在前台，不显示通知
            handleForegroundMessage(remoteMessage);
        } else {
            // 应用程序在后台，显示通知
            if (remoteMessage.getNotification() != null) {
                showNotification(remoteMessage.getNotification().getTitle(),
                        remoteMessage.getNotification().getBody());
            }
        }
    }


    private void showNotification(String title, String message) {
        // Looks the icon up by name, which gives 0 when no mipmap named ic_launcher exists.
        int icon = MyContext.GetMipmapResourceId("ic_launcher");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // 没有通知权限时不显示通知
            return;
        }
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, builder.build());
    }
    private void handleNow() {
        // 在这里处理消息的具体逻辑
        Log.d("MY_APP_DATA", "Short lived task is done.");
    }
}

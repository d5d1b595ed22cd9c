/*
 * Sends asynchronous GET and POST requests over one shared OkHttp client and reports outcomes
 * through an HttpCallback on OkHttp's background dispatcher thread, not the UI thread. Transport
 * errors such as an unreachable host or a timeout go to OnFailure. A 2xx response sends its full
 * body text to OnSuccess, and any other status sends its code and reason phrase to OnError. An
 * exception thrown while the body is read or inside the callback is also turned into OnError. The
 * client and its connection pool live as long as the instance, so reusing one instance reuses
 * connections.
 */
package com.pelmemex.corelib;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MyHttpUtils {
    private OkHttpClient client;

    public MyHttpUtils() {
        // 初始化 OkHttpClient
        ConnectionPool connectionPool = new ConnectionPool(10, 5, TimeUnit.MINUTES);
        // Keeps up to 10 idle connections, each dropped after 5 idle minutes. Connect and read
        // each time out after 5 seconds, which reaches the caller as OnFailure.
        client = new OkHttpClient.Builder()
                .connectionPool(connectionPool)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    public void sendGetRequest(String url, HttpCallback cb)
    {
        // 创建GET请求
        Request request = new Request.Builder()
                .url(url)
                .build();

        // 异步发送请求并处理回调
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // cb must be non-null, since it is called without a check. It runs on the
                // dispatcher thread, so UI work must be posted to the main thread.
                cb.OnFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // string() reads the entire body into memory and closes the response.
                        String responseBody = response.body().string();
                        cb.OnSuccess(responseBody);
                        // 处理成功响应
                    } else {
                        int errorCode = response.code();
                        String errorMessage = response.message();
                        // Closing before the callback hands the connection back to the pool even
                        // if OnError throws.
                        response.close();
                        cb.OnError(errorCode, errorMessage);
                        // 处理错误响应
                    }
                } catch (Exception e) {
                    // The code here is the exception's hash, not an HTTP status. If OnSuccess
                    // itself throws, this OnError follows it, so a caller can get both callbacks
                    // for one request.
                    cb.OnError(e.hashCode(), e.getMessage());
                }
            }
        });
    }

    /**
     * The body is encoded as UTF-8 per the media type and sent as given; nothing checks that
     * jsonBody is valid JSON.
     */
    public void sendPostRequest(String url, String jsonBody, HttpCallback cb)
    {
        // 创建RequestBody
        RequestBody requestBody = RequestBody.create(
                jsonBody,
                MediaType.get("application/json; charset=utf-8")
        );

        // 创建POST请求
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        // 异步发送请求并处理回调
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.OnFailure(e);
            }

            // Same handling as the GET path: 2xx goes to OnSuccess, other statuses to OnError
            // after closing, and exceptions to OnError with the exception's hash.
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        String responseBody = response.body().string();
                        cb.OnSuccess(responseBody);
                        // 处理成功响应
                    } else {
                        int errorCode = response.code();
                        String errorMessage = response.message();
                        response.close();
                        cb.OnError(errorCode, errorMessage);
                        // 处理错误响应
                    }
                } catch (Exception e) {
                    cb.OnError(e.hashCode(), e.getMessage());
                }
            }
        });
    }

    // 统一的网络异常处理
    private void handleFailure(IOException e) {
        if (e instanceof UnknownHostException) {
            System.out.println("Network unavailable: " + e.getMessage());
        } else if (e instanceof SocketTimeoutException) {
            System.out.println("Request timeout: " + e.getMessage());
        } else {
            System.out.println("Unknown network error: " + e.getMessage());
        }
    }

    // 统一的错误响应处理
    private void handleError(Response response) {
        int errorCode = response.code();
        String errorMessage = response.message();
        System.out.println("Error: HTTP " + errorCode + " " + errorMessage);

        // 根据不同的错误码进行不同的处理
        switch (errorCode) {
            case 400: // 客户端错误
                System.out.println("Bad Request: " + errorMessage);
                break;
            case 401: // 未授权
                System.out.println("Unauthorized: " + errorMessage);
                break;
            case 404: // 未找到
                System.out.println("Not Found: " + errorMessage);
                break;
            case 500: // 服务器错误
                System.out.println("Internal Server Error: " + errorMessage);
                break;
            default: // 其他错误
                System.out.println("HTTP Error: " + errorMessage);
                break;
        }
    }

    public interface HttpCallback {
        void OnSuccess(String responseBody);
        void OnFailure(IOException e);
        void OnError(int errorCode, String errorMessage);
    }
}

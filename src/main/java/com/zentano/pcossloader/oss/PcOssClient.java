/*
 * Builds a shared OSS SDK client from temporary STS credentials fetched through OssManager, and
 * refreshes it. A caller passes a Callback to getOssClient, where it is queued. If no credential
 * request is running, the cached client is handed out at once, or a new token is fetched
 * asynchronously. When the token arrives, the client is created or given the new credentials, and
 * every queued callback is drained with the client or with an error. The queue and the requesting
 * flag are the state shared between calls, so callers that arrive during a fetch wait for that
 * same fetch.
 */
package com.zentano.pcossloader.oss;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.zentano.ossloaderbase.Constants;
import com.zentano.ossloaderbase.OssManager;
import com.zentano.pccommon.param.OnOperationCallback;
import com.zentano.pclogger.Logger;
import com.zentano.pcossloader.util.DateUtils;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class PcOssClient {
    private static final String TAG = PcOssClient.class.getSimpleName();
    private static PcOssClient instance;
    private OSSClient ossClient;
    /**
     * Token expiry in epoch milliseconds; it starts at 0, so the first call always fetches a
     * token.
     */
    private long expirationDate;
    /**
     * Callers waiting for a client; emptied by success or failed.
     */
    private Queue<Callback> callbackQueue = new LinkedList<>();
    private AtomicBoolean requesting = new AtomicBoolean(false);

    /**
     * The first check skips locking once the instance exists; the second, inside the lock, stops
     * two threads that both saw null from each creating one.
     */
    public static PcOssClient getInstance() {
        if (instance != null) return instance;

        synchronized (PcOssClient.class) {
            if (instance != null) return instance;

            instance = new PcOssClient();
            return instance;
        }
    }

    private PcOssClient() {
    }

    /**
     * The callback is queued before the in-flight check, so a caller arriving during a fetch is
     * not lost and is served when that fetch finishes.
     */
    public synchronized void getOssClient(@NonNull Context context, Callback callback) {
        this.callbackQueue.offer(callback);
        if (requesting.get()) {
            return;
        }
        // Marks a request as running; it is reset after the queue is drained so the next call
        // checks expiry again.
        requesting.compareAndSet(false, true);
        // 凭证距过期不足5分钟时重新获取
        if (expirationDate - System.currentTimeMillis() <= 5 * 60 * 1000) {
            OssManager.getInstance().getDefault().getOssInterface().asyncGetSecurityToken(new OnOperationCallback() {
                @Override
                public void beforeOperation() {

                }

                @Override
                public void onOperationFinish(int retCode, String message) {
                    Logger.i(TAG + "::onOperationFinish retCode = " + retCode);
                    // A zero code does nothing here; on that path the queue is drained from
                    // onSuccessResult.
                    if (retCode != 0) {
                        failed(retCode, message);
                        requesting.compareAndSet(true, false);
                    }
                }

                @Override
                public void onSuccessResult(Map<String, Object> params) {
                    if (params == null) {
                        // -2 is also used below when any of the four credential fields is missing.
                        failed(-2, "ErrorTaskExecute");
                        requesting.compareAndSet(true, false);
                        return;
                    }
                    // Each value is read from the map and cast to String; all four must be
                    // present, otherwise every queued caller gets the failure.
                    Object value1 = params.get(Constants.OSS_ACCESS_KEY_ID);
                    String accessKeyId = value1 == null ? null : (String) value1;
                    Object value2 = params.get(Constants.OSS_ACCESS_KEY_SECRET);
                    String accessKeySecret = value2 == null ? null : (String) value2;
                    Object value3 = params.get(Constants.OSS_SECRITY_TOKEN);
                    String securityToken = value3 == null ? null : (String) value3;
                    Object value4 = params.get(Constants.OSS_EXPIRATION);
                    String expiration = value4 == null ? null : (String) value4;
                    if (accessKeyId != null && accessKeySecret != null && securityToken != null && expiration != null) {
                        // The expiry string is turned into milliseconds by DateUtils and kept for
                        // the next freshness check.
                        expirationDate = DateUtils.getDateFromString(expiration);
                        Logger.i(TAG + "::expirationDate = " + expirationDate);

                        // The client is built or updated before success so the queued callbacks
                        // receive the refreshed client.
                        initOss(context, accessKeyId, accessKeySecret, securityToken);
                        success();
                        requesting.compareAndSet(true, false);
                    } else {
                        failed(-2, "Return parameter is empty");
                        requesting.compareAndSet(true, false);
                    }
                }
            });
        } else {
            // The token is still valid for over 5 minutes, so the existing client is handed out
            // without a network call.
            success();
            requesting.compareAndSet(true, false);
        }
    }

    /**
     * Drains the whole queue, so every caller that queued during one fetch is served by that
     * single result.
     */
    private synchronized void success() {
        if (callbackQueue == null) return;
        while (!callbackQueue.isEmpty()) {
            Callback callback = callbackQueue.poll();
            if (callback != null) {
                callback.success(ossClient);
            }
        }
    }

    private synchronized void failed(int errorCode, String errorMsg) {
        if (callbackQueue == null) return;
        while (!callbackQueue.isEmpty()) {
            Callback callback = callbackQueue.poll();
            if (callback != null) {
                callback.failed(errorCode, errorMsg);
            }
        }
    }

    /**
     * The first call creates the client, with the endpoint taken from the system property
     * sutang.oss.endpoint or its default. Later calls only swap the credential provider, so these
     * timeout, concurrency and retry settings apply only when the client is first created.
     */
    private void initOss(@NonNull Context context, @NonNull String accessKeyId, @NonNull String accessKeySecret, @NonNull String securityToken) {
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

        ClientConfiguration configuration = new ClientConfiguration();
        // 15 * 1000 = 15000 ms for both the connection and socket timeouts.
        configuration.setConnectionTimeout(15 * 1000); // 连接超时15秒
        configuration.setSocketTimeout(15 * 1000); // socket超时15秒
        configuration.setMaxConcurrentRequest(5); // 最大并发请求数5个
        configuration.setMaxErrorRetry(2); // 失败后最大重试次数2次

        if (ossClient == null) {
            ossClient = new OSSClient(context, System.getProperty("sutang.oss.endpoint", "oss-cn-hangzhou.aliyuncs.com"), credentialProvider, configuration);
        } else {
            ossClient.updateCredentialProvider(credentialProvider);
        }
    }

    /**
     * Receives either the ready client or the code and message of the fetch failure.
     */
    public interface Callback {
        void success(OSSClient ossClient);

        void failed(int errorCode, String errorMsg);
    }
}

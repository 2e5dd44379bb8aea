/*
 * Runnable that asks the store server for this app's download details and reports the result
 * through the callback. It sends app_id, the app's versionCode (or "0" if that lookup fails) and
 * an encoded first signing certificate as query parameters to a fixed HTTPS endpoint. On HTTP 200
 * it parses the JSON: code 103 passes data.url to onFailed. Otherwise a non-empty msg goes to
 * onFailed, and a data object's size and path go to onSaved, so both callbacks can fire. Any other
 * status, or any caught exception, reports onFailed with code 0 when a callback is set.
 */
package app.fetch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.listener.DownloadCallback;
import lib.common.base.security.SecurityUtils;

public final class DownloadInfoTask implements Runnable {

    public final int appId;
    public final Context context;
    public final DownloadCallback callback;

    /**
     * 构造方法
     * @param appId
     * @param context
     */
    public DownloadInfoTask(int appId,Context context,DownloadCallback callback){
        this.appId = appId;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {

        Map<String,String> params = new HashMap<String,String>();
        // HashMap order is unspecified, so the query parameters may appear in any order.
        params.put("app_id",appId+"");

        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
        } catch (Exception e) {
            e.printStackTrace();
            version = "0";
        }
        params.put("code", version);

        String sign = "";
        try {
            // Only the first signature is used; on NameNotFoundException sign stays "".
            sign = SecurityUtils.encodeSignature(
                    context
                            .getPackageManager()
                            .getPackageInfo(
                                    context.getPackageName(),
                                    PackageManager.GET_SIGNATURES
                            ).signatures[0]
                            .toByteArray()
            );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        params.put("sign", sign);

        try {
            // 构造url参数
            StringBuilder args = new StringBuilder();
            int index = 0;
            Set<String> keySet = params.keySet();
            for (String key: keySet) {
                if(index> 0){
                    args.append("&");
                }
                // Values are URL-encoded but the fixed keys are not, giving for example
                // "app_id=12&code=34&sign=...".
                String format = String.format("%s=%s",key,URLEncoder.encode(params.get(key),"utf-8"));
                args.append(format);
                index ++;
            }

            // 构造请求地址
            String requestUrl = "https://app2.store.example/app_download?" + args.toString();

            // 创建网络链接 开始请求
            HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setUseCaches(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("Connection", "Keep-Alive");
            conn.connect();

            if (conn.getResponseCode() == 200) {// 数据返回成功
                // 获取网络返回输入流
                InputStream inputStream = conn.getInputStream();
                // 转换成字符串返回
                String resultStr = null;
                try{
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while((len = inputStream.read(buffer)) != -1){
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    byteArrayOutputStream.close();
                    inputStream.close();
                    byte[] data = byteArrayOutputStream.toByteArray();
                    // If reading fails, resultStr stays null, parsing below throws, and the outer
                    // catch reports a network failure.
                    resultStr = new String(data);
                }catch(Exception e){
                    e.printStackTrace();
                }

                if(null!=callback) {
                    JSONObject jobj = new JSONObject(resultStr);
                    int code = jobj.optInt("code");
                    JSONObject dobj = jobj.optJSONObject("data");

                    // 103 直接走通道回调
                    if(code == 103) {
                        // If data is absent or has no url, the thrown exception reaches the outer
                        // catch.
                        String downloadUrl = dobj.getString("url");
                        this.callback.onFailed(code,downloadUrl);
                        return;
                    }else {
                        // 提示错误数据
                        String msg = jobj.optString("msg");
                        if(!TextUtils.isEmpty(msg)) {
                            this.callback.onFailed(code, msg);
                        }

                        // 如果存在数据
                        if (null != dobj) {
                            // A missing path or size throws into the outer catch, after any msg
                            // callback has already been sent.
                            String path = dobj.getString("path");
                            long size = dobj.getLong("size");
                            this.callback.onSaved(size, path);
                        }
                    }
                }
            }else{
                callback.onFailed(0,"数据异常请联系在线客服");
            }
            // 断开连接
            conn.disconnect();
        } catch (Exception e) {
            if(null != callback){
                callback.onFailed(0,"网络请求失败请稍后再试！");
            }
        }
    }

}

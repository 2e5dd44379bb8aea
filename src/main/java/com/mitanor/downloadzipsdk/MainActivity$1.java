package com.mitanor.downloadzipsdk;

import com.mitanor.downloadzipsdk.listener.OnDownloadListener;
import com.mitanor.downloadzipsdk.utils.HttpUtils;
import com.mitanor.downloadzipsdk.utils.Utils;

import java.util.HashMap;

class MainActivity$1 implements Runnable {
    private final MainActivity activity;
    MainActivity$1(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        HashMap<String, String> map = new HashMap<>();
        map.put("app_id", String.valueOf(activity.gameId));
        map.put("code", "" + Utils.getVersion(activity));
        HttpUtils.requestGet(map, (OnDownloadListener) activity);
    }
}

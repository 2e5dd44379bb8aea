package com.mitanor.downloadzipsdk;

import app.fetch.DownloadInfoTask;

class MainActivity$1 implements Runnable {
    private final MainActivity activity;
    MainActivity$1(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        new DownloadInfoTask(activity.gameId, activity, activity).run();
    }
}

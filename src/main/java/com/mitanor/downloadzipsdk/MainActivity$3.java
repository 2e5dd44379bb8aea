package com.mitanor.downloadzipsdk;

/**
 * A deferred launch of the target activity, which also finishes this one.
 */
class MainActivity$3 implements Runnable {
    private final MainActivity activity;

    MainActivity$3(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.launchTarget(activity);
    }
}

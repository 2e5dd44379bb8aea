package com.mitanor.downloadzipsdk;

/**
 * Carries a status message to the main thread, where setStatusText must run.
 */
class MainActivity$2 implements Runnable {
    private final MainActivity activity;
    private final String message;

    MainActivity$2(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        MainActivity.setStatusText(activity, message);
    }
}

// Stand-in for SDL's org.libsdl.app.SDLActivity, the host of the native game engine, which is not rebuilt here.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the running activity as the context that getContext() hands out. No native library is
 * loaded: the engine is not part of this build.
 */
public class SDLActivity extends Activity {
    protected static SDLActivity mSingleton;

    /**
     * Empty in this stub, unlike SDL, which loads the engine's native libraries here.
     */
    public static void loadNativeLibraries() {
    }

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadNativeLibraries();
        mSingleton = this;
    }
}

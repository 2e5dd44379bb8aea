// Stand-in for Google Play Games (Play Games services can't be had here).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Achievements unlocked through a connected client are kept, so a run can read them; the
 * achievements and capture overlay screens are intents with Play Games' actions.
 */
public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final class Achievements {
        private static final Set<String> unlocked = new LinkedHashSet<>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            synchronized (unlocked) {
                unlocked.add(id);
            }
        }

        /**
         * The accessor exists only in this stub; the set is shared by the whole process and never
         * cleared, so later runs still see earlier unlocks.
         */
        public static Set<String> unlocked() {
            synchronized (unlocked) {
                return new LinkedHashSet<>(unlocked);
            }
        }
    }

    public static final class Videos {
        public static Intent getCaptureOverlayIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_VIDEO_OVERLAY");
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private Games() {
    }
}

// Stand-in for Facebook Login's CallbackManager.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** The stand-in's LoginButton answers on the tap itself, so no result is ever pending here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}

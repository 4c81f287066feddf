// Stand-in for the Facebook SDK's CallbackManager: no Facebook here and no Facebook screen returns
// a result, so it handles none; LoginManager reports straight to the callback registered with it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

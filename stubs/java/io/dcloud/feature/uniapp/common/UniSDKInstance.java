/*
 * Stand-in for the uni-app SDK, which no registry serves: the runtime's instance, holding the
 * Android context that modules read.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

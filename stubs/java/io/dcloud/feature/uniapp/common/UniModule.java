/*
 * Stand-in for the uni-app SDK, which no registry serves: the base of every native module. The
 * runtime creates the module and hands it the SDK instance of the page that loaded it.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}

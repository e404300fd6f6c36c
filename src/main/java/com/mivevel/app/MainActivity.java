/*
 * Main activity that adds to BaseActivity only a zero constant and two channel name strings.
 */
package com.mivevel.app;

import unnamed.BaseActivity;

public final class MainActivity extends BaseActivity {
    public static final int NONE = 0;
    public final String deviceChannel = "com.mivevel.app/device";
    public final String integrityChannel = "com.mivevel.app/integrity";
}

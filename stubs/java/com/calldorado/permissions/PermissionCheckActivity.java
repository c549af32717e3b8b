// Stand-in for the caller-ID ad SDK's permission request screen: a plain Activity.
package com.calldorado.permissions;

import android.app.Activity;

public class PermissionCheckActivity extends Activity {
}

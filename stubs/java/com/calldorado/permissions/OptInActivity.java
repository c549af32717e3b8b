// Stand-in for the caller-ID ad SDK's opt-in screen: a plain Activity.
package com.calldorado.permissions;

import android.app.Activity;

public class OptInActivity extends Activity {
}

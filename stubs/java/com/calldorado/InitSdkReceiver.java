// Stand-in for the caller-ID ad SDK's start: on com.calldorado.android.intent.INITSDK it only
// records, as the SDK does once it has started, that the SDK is initialized.
package com.calldorado;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InitSdkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getSharedPreferences("calldorado", Context.MODE_PRIVATE).edit()
				.putBoolean("sdkIsInitialized", true).commit();
	}
}

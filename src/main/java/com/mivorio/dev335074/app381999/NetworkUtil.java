/*
 * Reports whether the device has a connected network, using MivorioApplication's context.
 */
package com.mivorio.dev335074.app381999;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	/** True when the device has a connected network. */
	public static boolean isAvailable() {
		ConnectivityManager cm = (ConnectivityManager) MivorioApplication.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as unavailable.
		return info != null && info.isConnected();
	}
}

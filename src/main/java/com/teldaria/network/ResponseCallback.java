/*
 * Two-method result sink that every request class here reports to.
 */
package com.teldaria.network;

public abstract class ResponseCallback {
	public abstract void onSuccess(PathMap data);

	public abstract void onError(PathMap err);
}

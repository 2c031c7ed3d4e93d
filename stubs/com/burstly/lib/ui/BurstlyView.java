// Stand-in for the Burstly ad SDK's view, which no registry serves. It fetches no ad: with no
// network, a request answers didLoad(zoneId, false) and a precache answers didPrecacheAd(zoneId)
// to the listener it was handed.
package com.burstly.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BurstlyView extends View {
	private IBurstlyAdListener listener;
	private String zoneId;

	public BurstlyView(Context context) {
		super(context);
	}

	public BurstlyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPublisherId(String publisherId) {
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public void setBurstlyViewId(String viewId) {
	}

	public void setBurstlyAdListener(IBurstlyAdListener listener) {
		this.listener = listener;
	}

	public void setDefaultSessionLife(int seconds) {
	}

	public void sendRequestForAd() {
		listener.didLoad(zoneId, false);
	}

	public void precacheAd() {
		listener.didPrecacheAd(zoneId);
	}

	public void onShowActivity() {
	}

	public void onHideActivity() {
	}

	public void destroy() {
	}
}

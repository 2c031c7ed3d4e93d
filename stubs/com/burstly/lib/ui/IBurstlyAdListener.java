// Stand-in for the Burstly ad SDK's listener, which no registry serves: the callbacks that
// RadioplayerActivity implements.
package com.burstly.lib.ui;

public interface IBurstlyAdListener {
	void onCollapse();

	void onExpand(boolean fullscreen);

	void onHide();

	void onShow();

	void viewDidChangeSize(AdSize newSize, AdSize oldSize);

	void adNetworkDismissFullScreen(String network);

	void adNetworkPresentFullScreen(String network);

	void adNetworkWasClicked(String network);

	void attemptingToLoad(String network);

	void didLoad(String zoneId, boolean isInterstitial);

	void didPrecacheAd(String zoneId);

	void failedToDisplayAds();

	void failedToLoad(String network);

	void finishRequestToServer();

	void requestThrottled(int seconds);

	void startRequestToServer();
}

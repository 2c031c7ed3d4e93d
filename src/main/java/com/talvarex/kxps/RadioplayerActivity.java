package com.talvarex.kxps;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.burstly.lib.ui.AdSize;
import com.burstly.lib.ui.BurstlyView;
import com.burstly.lib.ui.IBurstlyAdListener;
import com.spoledge.aacdecoder.AACPlayer;

import java.io.IOException;
import java.util.List;

public class RadioplayerActivity extends Activity implements IBurstlyAdListener, OnAudioFocusChangeListener {
	private static final String url = "file:///android_asset/player.html";
	private BurstlyView mBanner;
	private BurstlyView mInterstitial;
	private boolean mAdPrecached = false;
	private boolean mDisplayedFS = false;
	// Burstly account information
	private static final String burstly_pubid     = "YOUR_BURSTLY_PUBLISHER_ID";
	private static final String burstly_bannerzone = "YOUR_BURSTLY_BANNER_ZONE_ID";
	private static final String burstly_interstzone = "YOUR_BURSTLY_INTERSTITIAL_ZONE_ID";
	private static final int    burstlyRefresh    = 30;
	
	/**
	 * Static, so the players outlive one activity instance and a later instance can still stop or
	 * replace them.
	 */
	private static MP3Player audioStreamer;
	private static AACPlayer aacPlayer;
	
	private String theStream;
	private String theType;
	// What the page was last told, and whether a focus loss stopped that playback.
	private boolean mPlaying = false;
	private boolean mResumeOnFocusGain = false;
	
	// Make notifications only occur once
	private static final int NOTIFICATION_ID = 1010;

	private static Handler handler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Runs before the web view and banner are set up, so a process that exits here skips that
        // work.
        killOrphans();
        
        // Rate the App!
		AppRater.app_launched(this);
        
        WebView webView = (WebView)findViewById(R.id.webview_component);
        webView.setWebViewClient(new MyWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script calls this activity's public methods through the name CONTROL, so renaming
        // either side breaks those calls.
        webView.addJavascriptInterface(this, "CONTROL");
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Removed zoom buttons
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);     
        webView.getSettings().setUseWideViewPort(true);
        // Transparent background
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(url);       
        
        // Burstly Setup (Begin)
        mBanner = (BurstlyView)findViewById(R.id.mainAdView);                	
        mBanner.setPublisherId(burstly_pubid);
		mBanner.setZoneId(burstly_bannerzone);
		mBanner.setBurstlyViewId("bannerBurstlyView");
		mBanner.setBurstlyAdListener(this);
		mBanner.setDefaultSessionLife(burstlyRefresh);

		mInterstitial = new BurstlyView(this);
		mInterstitial.setPublisherId(burstly_pubid);
		mInterstitial.setZoneId(burstly_interstzone);
		mInterstitial.setBurstlyViewId("interstitialBurstlyView");
		mInterstitial.setBurstlyAdListener(this);
		// Burstly Setup (End)
	}


	/**
	 * Called from page script. theType picks the player, "MP3" or "ACP"; any other value starts
	 * nothing and returns false, and a null theType throws. Stream and type are kept so focus
	 * changes can restart them. Synchronized, as page script calls it on a background thread and
	 * focus changes on the main thread; the page is answered on the main thread.
	 */
	public synchronized boolean startPlayer(String theStream, String theType) {
		this.theStream = theStream;
		this.theType = theType;
		mResumeOnFocusGain = false;
		final WebView webView = (WebView)findViewById(R.id.webview_component);

		// Register OnAudioFocusChanged listener
	    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    // Focus is requested on every start, including restarts from onAudioFocusChange.
	    am.requestAudioFocus(this,  AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		
		// Change based on Type var
		// MP3 Player
		if (theType.equals("MP3")) {
			try {
				// The field is the only reference kept to the old streamer, so it is interrupted
				// before being replaced.
				if (this.audioStreamer != null) {
					this.audioStreamer.interrupt();
				}
				// Get a new audioStreamer we are creating
				this.audioStreamer = new MP3Player(this);
				// Start streaming data                  
				this.audioStreamer.startStreaming(theStream, 5208, 216);
				Log.v("STREAM", "MP3 Stream Starting: " + theStream);
			} catch (IOException e) {
				Log.e(getClass().getName(), "Error starting to stream audio.", e);
				return false;
			}

			mPlaying = true;
			handler.post(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:mPlayerStateFeedback('play')");
				}
			});
			// Return true if we know we are playing
			return true;
		// ACP Player
		} else if (theType.equals("ACP")) {
			// Stop any players
			if (aacPlayer != null) {
				aacPlayer.stop();
				aacPlayer = null;
			}
			// Get a stream
			aacPlayer = new AACPlayer();
			aacPlayer.playAsync(theStream);
			Log.v("STREAM", "AAC+ Stream Starting: " + theStream);
			mPlaying = true;
			handler.post(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:mPlayerStateFeedback('play')");
				}
			});
			return true;
		}
		else
			return false;
	}

	/* STOP THE MEDIAPLAYER OBJECT */
	public synchronized boolean stopPlayer(String theStream, String theType) {
		// Stored as in startPlayer; a focus gain restarts them only after a focus loss stopped them.
		this.theStream = theStream;
		this.theType = theType;
		mPlaying = false;
		mResumeOnFocusGain = false;
		final WebView webView = (WebView)findViewById(R.id.webview_component);

		// MP3 Player
		if (theType.equals("MP3")) {
			// MP3 stop only pauses; the streamer stays in the field until the next startPlayer
			// interrupts it.
			if (this.audioStreamer != null && this.audioStreamer.getMediaPlayer().isPlaying() == true) {
				this.audioStreamer.getMediaPlayer().pause();
				Log.v("STREAM", "MP3 Stream Stopping: " + theStream);
			}
			handler.post(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:mPlayerStateFeedback('idle')");
				}
			});
			return true;

		// ACP Player
		} else if (theType.equals("ACP")) {
			if (aacPlayer != null) {
				aacPlayer.stop();
				aacPlayer = null;
				Log.v("STREAM", "AAC+ Stream Stopping: " + theStream);
			}
			handler.post(new Runnable() {
				public void run() {
					webView.loadUrl("javascript:mPlayerStateFeedback('idle')");
				}
			});
			return true;
		}
		else
			return false;
	}

	/**
	 * Work is posted to handler so view changes run on that handler's thread rather than the
	 * caller's.
	 */
	public boolean hideAds() {
		handler.post(new Runnable() {
			public void run() {
				// Resize WebView  
				WebView webView = (WebView)findViewById(R.id.webview_component);
		        mBanner = (BurstlyView)findViewById(R.id.mainAdView);
		        mBanner.setVisibility(View.GONE);
		        ViewGroup.LayoutParams lp = webView.getLayoutParams();
			    // MATCH_PARENT lets the web view take the banner's space; showAds sets it back to
			    // WRAP_CONTENT.
			    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			    webView.setLayoutParams(lp);
				webView.loadUrl("javascript:mAdStateFeedback('hide')");
				Log.i("Advertising", "Hiding Burstly layout");
				// This flag also gates banner requests on page load, didLoad, didPrecacheAd and
				// the banner's show and hide activity calls.
				enableAds = false;
			}
		});
		return true;
	}

	public boolean showAds() {
		handler.post(new Runnable() {
			public void run() {
				// Resize WebView  
				WebView webView = (WebView)findViewById(R.id.webview_component);
				mBanner = (BurstlyView)findViewById(R.id.mainAdView);
				mBanner.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lp = webView.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				webView.setLayoutParams(lp);
				webView.loadUrl("javascript:mAdStateFeedback('show')");
				Log.i("Advertising", "Showing Burstly layout");
				enableAds = true;
			}
		});
		return true;
	}

	/**
	 * Posted on every onPause under a fixed id, so repeats replace one entry. Tapping reopens this
	 * activity and removes it; onResume also removes it.
	 */
	private void triggerNotification() {
		CharSequence contentTitle = getString(R.string.station_name);
		CharSequence contentText = getString(R.string.notification_message);
		NotificationManager mNotificationManager = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);

		// Set the Notification UI parameters
		Notification mNotification = new Notification(R.drawable.status_h,"Player will remain in the background",
				System.currentTimeMillis());

		// Define the Notification's expanded message and Intent
		Intent notificationIntent = new Intent(this, RadioplayerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		mNotification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

		// Dismiss the Notification when it is tapped
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		// Pass the Notification to the NotificationManager
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

	}

	private void cancelNotification() {
		NotificationManager mNotificationManager = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);

		// Cancel the persistent notification.
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/** Handle "Exit" menu item selections. */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exit:
            	// Cancelled first because System.exit ends the process at once, and no later
            	// lifecycle call would remove it.
            	cancelNotification();
                // Exit Application
                System.exit(0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	/** Called when first displaying the options menu. */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

    /** Inflates the options menu. */
    public boolean onResumeOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

    /** Exits the process if an orphaned task of this app is found */	
    private void killOrphans() {
    	ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> recentTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
		for (RunningTaskInfo taskInfo : recentTaskInfos) {
			if (taskInfo.baseActivity.getClassName().equals("com.talvarex.kxps")) {
				if (taskInfo.numActivities > 1) {
					Log.w("STREAM", "Killed orphaned class: " + taskInfo.baseActivity.getClassName());
					System.exit(0);
				}
			}	
		}
    }

    	//Class to provide hooks for links open in webview
        private class MyWebViewClient extends WebViewClient {
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			// The banner is requested once the page has loaded. Interstitial precaching waits
    			// 15 seconds, and didPrecacheAd then shows it.
    			if (enableAds) {
    				mBanner.sendRequestForAd();
    				// Precache an interstitial after a delay
    				final Handler handler = new Handler();
    				handler.postDelayed(new Runnable() {
    				  @Override
    				  public void run() {
    					mInterstitial.precacheAd();
    				  }
    				}, 15000);  // 15 Seconds    		            	            
    			}
    		}
    		
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
        		boolean override = false;
        		// Web links open in an outside app; returning true keeps the player page in the
        		// WebView.
        		if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
        			view.getContext().startActivity(
        					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        			override = true;
        		} else
        		if(url.startsWith("mailto:")) {
        			String[] mailtoParts = url.split(":");
        			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        			emailIntent.setType("text/plain");
        			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
        					new String[] { mailtoParts[1] });
        			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
        					"Email from Listener");
        			startActivity(emailIntent);
        			override = true;
        		} else
        		if(url.startsWith("tel:")) {
        			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
        			startActivity(intent);
        			override = true;
        		} 
        		// Other schemes return false, so the WebView loads them itself, including the
        		// local player page.
        		return override;
            }
        }

	public void onCollapse() {
	}

	public void onExpand(boolean arg0) {
	}

	public void onHide() {
	}

	public void onShow() {
	}

	public void viewDidChangeSize(AdSize arg0, AdSize arg1) {
	}

	public void adNetworkDismissFullScreen(String arg0) {
	}

	public void adNetworkPresentFullScreen(String arg0) {
	}

	public void adNetworkWasClicked(String arg0) {
	}

	public void attemptingToLoad(String arg0) {
	}

	private boolean enableAds = true;
	
	/**
	 * The banner is shown only while ads are enabled. Load failures hide it whatever the flag
	 * says.
	 */
	public void didLoad(String arg0, boolean arg1) {
		if (enableAds) {
		mBanner = (BurstlyView)findViewById(R.id.mainAdView);
		mBanner.setVisibility(View.VISIBLE);
		}			
	}

	public void didPrecacheAd(String arg0) {
		if (enableAds) {
			mAdPrecached = true;
			// mDisplayedFS limits the interstitial to one per activity instance.
			if (!mDisplayedFS && mAdPrecached) {
					mInterstitial.sendRequestForAd();
					mDisplayedFS = true;
				}
		}
	}

	public void failedToDisplayAds() {
		mBanner = (BurstlyView)findViewById(R.id.mainAdView);                	
		mBanner.setVisibility(View.GONE);			
	}

	public void failedToLoad(String arg0) {
		mBanner = (BurstlyView)findViewById(R.id.mainAdView);                	
		mBanner.setVisibility(View.GONE);			
	}

	public void finishRequestToServer() {
	}

	public void requestThrottled(int arg0) {
	}

	public void startRequestToServer() {
	}

	@Override
    public synchronized void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
	        case AudioManager.AUDIOFOCUS_GAIN:
	            // resume playback
	        	Log.e("AudioFocus", "Audio focus gained. Unpausing stream");
	           // Focus callbacks only follow the request in startPlayer, so theStream and theType
	           // are already set. Only playback that a focus loss stopped is started again.
	           if (mResumeOnFocusGain) {
	        	   startPlayer(theStream, theType);
	           }
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS:
	            // Lost focus for an unbounded amount of time: stop playback
	        	Log.e("AudioFocus", "Audio focus lost. Pausing stream");
	        	if (mPlaying) {
	        		stopPlayer(theStream, theType);
	        		mResumeOnFocusGain = true;
	        	}
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	            // Lost focus for a short time, but we have to stop
	            // playback. We don't release the media player because playback
	            // is likely to resume
	        	Log.e("AudioFocus", "Audio focus lost transient. Pausing stream");
	        	if (mPlaying) {
	        		stopPlayer(theStream, theType);
	        		mResumeOnFocusGain = true;
	        	}
	            break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            // Lost focus for a short time, but it's ok to keep playing
	            break;
	    }
	}
	@Override
    public void onResume() {
        cancelNotification();
    	killOrphans();            
        // Banner show and hide calls follow the enableAds flag that hideAds and showAds set.
        if (enableAds) {
        	mBanner.onShowActivity();
        }
        super.onResume();
    }
	
    @Override
    public void onDestroy() {    	    	
        mBanner.destroy();
        mInterstitial.destroy();
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	triggerNotification();
        if (enableAds) {
        	mBanner.onHideActivity();
        }
        super.onPause();
    }
}

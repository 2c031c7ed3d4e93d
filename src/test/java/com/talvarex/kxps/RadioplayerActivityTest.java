/*
 * Robolectric tests of RadioplayerActivity. They call the methods the page reaches through its
 * JavaScript interface, the ad listener callbacks, the lifecycle and the WebView client, then
 * check the javascript: URLs loaded back into the WebView, the shadowed MediaPlayer states,
 * notifications, started intents and the rate prompt. Setup builds a fresh activity and records
 * every MediaPlayer it creates in order, so state(n) reads the n-th created player. Work the
 * activity posts to the main looper is flushed by page() before results are read.
 */
package com.talvarex.kxps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.burstly.lib.ui.BurstlyView;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RadioplayerActivityTest {
	private static final String STREAM = "http://localhost/stream";
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * The controller is kept so that tests can move the activity through pause and resume.
	 */
	private ActivityController<RadioplayerActivity> controller;
	private RadioplayerActivity activity;
	private WebView webView;

	@Before
	public void startActivity() {
		// Registers the stream as 60000 ms long with a 0 ms preparation delay, so prepareAsync
		// completes as soon as the looper idles.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 0));
		// Every player created during the test is appended here, including those inside MP3Player
		// and AACPlayer, so index 0 is the first stream started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// setup() runs the activity through create, start and resume, so the page load and ad
		// setup happen first; it also counts as launch 1 for the rate prompt.
		controller = Robolectric.buildActivity(RadioplayerActivity.class).setup();
		activity = controller.get();
		webView = (WebView) activity.findViewById(R.id.webview_component);
	}

	private String page() {
		// The activity answers the page by posting to the main looper, so queued loads and player
		// callbacks run here before the last URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	private State state(int player) {
		return ((ShadowMediaPlayer) Shadow.extract(players.get(player))).getState();
	}

	private View banner() {
		return activity.findViewById(R.id.mainAdView);
	}

	@Test
	public void startsWithThePlayerPageAndTheBanner() throws Exception {
		// The bundled asset is the first page loaded, and the activity registers itself as the
		// interface the page sees as CONTROL.
		assertEquals("file:///android_asset/player.html", page());
		assertSame(activity, shadowOf(webView).getJavascriptInterface("CONTROL"));
		assertTrue(banner() instanceof BurstlyView);
		InputStream page = activity.getAssets().open("player.html");
		// read() gives -1 at end of stream, so a positive first byte shows the asset exists and is
		// not empty.
		assertTrue(page.read() > 0);
		page.close();
	}

	@Test
	public void playsPausesAndReplacesMp3Streams() {
		// True means the stream was accepted. The 'play' feedback and STARTED appear only once
		// page() has idled the looper.
		assertTrue(activity.startPlayer(STREAM, "MP3"));
		assertEquals("javascript:mPlayerStateFeedback('play')", page());
		assertEquals(State.STARTED, state(0));
		assertEquals(DataSource.toDataSource(STREAM), ((ShadowMediaPlayer) Shadow.extract(players.get(0))).getDataSource());

		// Stopping an MP3 stream pauses its player rather than releasing it.
		assertTrue(activity.stopPlayer(STREAM, "MP3"));
		assertEquals("javascript:mPlayerStateFeedback('idle')", page());
		assertEquals(State.PAUSED, state(0));

		// Starting again does not resume the paused player: it is released, reaching END, and a
		// second player starts.
		activity.startPlayer(STREAM, "MP3");
		page();
		assertEquals(State.END, state(0));
		assertEquals(State.STARTED, state(1));

		String refused = "http://localhost/refused";
		// The shadow throws this IOException from setDataSource. Player 1 is already released by
		// then, so nothing plays, startPlayer returns false and an error is logged under the
		// activity's class name.
		ShadowMediaPlayer.addException(DataSource.toDataSource(refused), new IOException("refused"));
		assertFalse(activity.startPlayer(refused, "MP3"));
		assertEquals(State.END, state(1));
		assertFalse(ShadowLog.getLogsForTag(RadioplayerActivity.class.getName()).isEmpty());
	}

	@Test
	public void playsAndStopsAacStreamsAndRefusesOtherTypes() {
		// "ACP" selects the AAC path through AACPlayer, whose player is recorded as index 0.
		assertTrue(activity.startPlayer(STREAM, "ACP"));
		assertEquals("javascript:mPlayerStateFeedback('play')", page());
		assertEquals(State.STARTED, state(0));

		// Unlike MP3, stopping an AAC stream releases its player, so it reaches END rather than
		// PAUSED.
		assertTrue(activity.stopPlayer(STREAM, "ACP"));
		assertEquals("javascript:mPlayerStateFeedback('idle')", page());
		assertEquals(State.END, state(0));

		// Any other type is refused before a player is made, so the count stays at one.
		assertFalse(activity.startPlayer(STREAM, "OGG"));
		assertEquals(1, players.size());
	}

	@Test
	public void hidesAndShowsTheBanner() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Hiding sets the banner to GONE, gives the WebView the full height, and reports 'hide' to
		// the page.
		activity.hideAds();
		assertEquals("javascript:mAdStateFeedback('hide')", page());
		assertEquals(View.GONE, banner().getVisibility());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);

		// The page finishes loading while the banner is hidden.
		client.onPageFinished(webView, "file:///android_asset/player.html");

		activity.showAds();
		assertEquals("javascript:mAdStateFeedback('show')", page());
		assertEquals(View.VISIBLE, banner().getVisibility());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, webView.getLayoutParams().height);

		// A request made by the hidden page's load would show the banner again by now.
		activity.failedToLoad("banner");
		// idleFor runs the main-looper tasks due within 15 s. The banner staying GONE shows that
		// no delayed request reached the view in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals(View.GONE, banner().getVisibility());
	}

	@Test
	public void requestsTheBannerOnPageLoadAndOneInterstitialLater() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A failure for the banner hides it at once.
		activity.failedToLoad("banner");
		assertEquals(View.GONE, banner().getVisibility());
		// The page's load sends a banner request, and its answer makes the banner visible before
		// the call returns, with no idling.
		client.onPageFinished(webView, "file:///android_asset/player.html");
		assertEquals(View.VISIBLE, banner().getVisibility());

		// The stand-in answers each request with didLoad, which shows the banner again.
		activity.failedToLoad("banner");
		// The failure schedules a new request. At 14 s the banner is still hidden, and the 15th
		// second runs the request and shows it, so the delay lies between 14 and 15 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals(View.GONE, banner().getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, banner().getVisibility());

		activity.failedToLoad("banner");
		// A precached interstitial does not bring the banner back after the failure just before
		// it.
		activity.didPrecacheAd("interstitial");
		assertEquals(View.GONE, banner().getVisibility());
	}

	@Test
	public void notifiesWhileInTheBackground() {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Moving to the background is enough to post the notification; no stream needs to be
		// playing.
		controller.pause();
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(activity.getString(R.string.station_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(activity.getString(R.string.notification_message), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent gives the Intent wrapped in the notification's PendingIntent.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(RadioplayerActivity.class.getName(), tap.getComponent().getClassName());

		// Resuming cancels it, leaving the manager with no notifications.
		controller.resume();
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void followsAudioFocus() {
		activity.startPlayer(STREAM, "MP3");
		page();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// This is the listener the activity passed with its last focus request. Calling it
		// directly simulates the system's focus changes.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

		// A full loss pauses the current player and reports idle.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals("javascript:mPlayerStateFeedback('idle')", page());
		assertEquals(State.PAUSED, state(0));

		// Regaining focus starts a new player at index 1 rather than resuming the paused one.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("javascript:mPlayerStateFeedback('play')", page());
		assertEquals(State.STARTED, state(1));

		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals("javascript:mPlayerStateFeedback('idle')", page());
		assertEquals(State.PAUSED, state(1));

		// Player 1 is already paused, so the duck leaves it paused and creates no player, leaving
		// two in all.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals("javascript:mPlayerStateFeedback('idle')", page());
		assertEquals(State.PAUSED, state(1));
		assertEquals(2, players.size());

		// Neither a stop by the user during the loss nor a stream that played on through a duck
		// is started again when focus returns.
		activity.stopPlayer(STREAM, "MP3");
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("javascript:mPlayerStateFeedback('idle')", page());
		// This start makes player 2. A count of three afterwards shows that the gain after the
		// duck created no fourth player.
		activity.startPlayer(STREAM, "MP3");
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		page();
		assertEquals(3, players.size());
		assertEquals(State.STARTED, state(2));
	}

	@Test
	public void answersThePageOnTheMainThreadWhenCalledFromTheBridge() throws Exception {
		// Calls startPlayer off the main thread, as the JavaScript bridge would.
		Thread bridge = new Thread(() -> activity.startPlayer(STREAM, "MP3"));
		bridge.start();
		bridge.join();
		// After the call returns, the WebView still shows the page, because the feedback was
		// posted to the main looper and not loaded from the calling thread.
		assertEquals("file:///android_asset/player.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("javascript:mPlayerStateFeedback('play')", page());
	}

	@Test
	public void routesLinksFromThePage() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Web links open in a browser through ACTION_VIEW, and true means the WebView does not
		// load them itself.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost/news"));
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://localhost/news", web.getDataString());

		// A mailto: link becomes ACTION_SEND, with the address as a one-element EXTRA_EMAIL array.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:studio@localhost"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"studio@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// A tel: link opens the dialer with the number, not a direct call.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550100", dial.getDataString());

		// The app's own asset page is left to the WebView, so the result is false and no intent is
		// started.
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/player.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void offersTheExitMenu() {
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Exit", menu.findItem(R.id.exit).getTitle().toString());
	}

	/** Launches the app once more, as the launcher would, and returns the rate prompt it shows. */
	private AlertDialog launch() {
		// Each fresh activity calls the rater again against the same preferences.
		Robolectric.buildActivity(RadioplayerActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog stays recorded after it closes, so only a dialog that is still showing
		// counts as this launch's prompt.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void asksToRateFromTheFifthLaunchUntilAnswered() {
		// setup() already made launch 1, so launches 2 to 4 show nothing and launch 5 is the first
		// with the dialog.
		for (int launch = 2; launch < 5; launch++) {
			assertNull(launch());
		}
		// Cancelling, as Back does, sets no flag, so launch 6 asks again.
		launch().cancel();
		AlertDialog dialog = launch();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store URI ends with this app's package name.
		assertEquals("market://details?id=com.talvarex.kxps", store.getDataString());
		assertNull(launch());

		// Clearing the file resets both count and flag, so counting restarts at 1 and launch 5
		// prompts again.
		activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().clear().commit();
		for (int launch = 1; launch < 5; launch++) {
			assertNull(launch());
		}
		// "No thanks" sets the flag but starts nothing, which the null check below confirms.
		launch().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(launch());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}

/*
 * Drives the music player screen: a sliding panel whose mini player expands into a full player.
 * The full player has an artwork pager, a progress slider, transport buttons, a volume bar,
 * lyrics, a rating and a reorderable play queue. The activity binds to the music service on
 * create, and service broadcasts for queue, mode, metadata, play state and volume re-run the
 * matching refresh methods. Queue, lyrics, rating and background artwork come from support loaders
 * under fixed ids, restarted on each request so they read the current track. A handler loop calls
 * refreshProgress, which returns the delay until its own next call, and preference changes are
 * applied live to the views or forwarded to the service through PlaybackHelper.
 */
package us.syvitro.marine.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.Slider;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.apps.Views.RepeatingImageButton;
import us.syvitro.RateHelper;
import us.syvitro.gestures.SwipeTouchListener;
import us.syvitro.listeners.ItemSelectionListener;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.ButtonTinter;
import us.syvitro.utils.DeviceUtils;
import us.syvitro.utils.DialogHelper;
import us.syvitro.utils.DimensionUtils;
import us.syvitro.utils.FormatUtils;
import us.syvitro.utils.FragmentHelper;
import us.syvitro.utils.MusicUtils;
import us.syvitro.utils.ShortcutUtils;
import us.syvitro.utils.ThemeManager;
import us.syvitro.utils.ToastHelper;
import us.syvitro.utils.TrackIdUtils;
import us.syvitro.marine.adapters.ArtPagerAdapter;
import us.syvitro.marine.adapters.TrackListAdapter;
import us.syvitro.marine.artwork.ArtworkManager;
import us.syvitro.marine.database.EqualizerDb;
import us.syvitro.marine.dialogs.SleepTimerDialog;
import us.syvitro.marine.fragments.HomeFragment;
import us.syvitro.marine.fragments.NavigationDrawerFragment;
import us.syvitro.marine.helpers.ActivityLauncher;
import us.syvitro.marine.helpers.ActivityThemeUtils;
import us.syvitro.marine.helpers.AppContextHelper;
import us.syvitro.marine.helpers.PlaybackHelper;
import us.syvitro.marine.helpers.PlaylistUtils;
import us.syvitro.marine.loaders.BlurLoader;
import us.syvitro.marine.loaders.LyricsLoader;
import us.syvitro.marine.loaders.QueueLoader;
import us.syvitro.marine.loaders.RatingLoader;
import us.syvitro.marine.models.ArtworkData;
import us.syvitro.marine.models.QueueData;
import us.syvitro.marine.service.IMusicService;

/**
 * Most controls read and change playback through PlaybackHelper, and the click, seek and slider
 * handlers return early while the inherited service field is null, which lasts until
 * onServiceConnected runs.
 */
@SuppressLint("InlinedApi")
public class PlayQueueActivity extends BaseMusicServiceActivity
		implements
		ServiceConnection,
		SharedPreferences.OnSharedPreferenceChangeListener,
		ViewPager.OnPageChangeListener,
		View.OnClickListener,
		RatingBar.OnRatingBarChangeListener,
		SeekBar.OnSeekBarChangeListener,
		Slider.OnValueChangedListener,
		ArtPagerAdapter.ArtPagerListener,
		NavigationDrawerFragment.NavigationDrawerCallbacks
{
	private static final String TAG = "PlayQueueActivity";
	private TextView songTitle;
	private TextView totalDuration;
	private TextView currArtist;
	private TextView miniSongTitle;
	private TextView miniArtist;
	private View queueContainer;
	private ImageButton repeatButton;
	private ImageButton shuffleButton;
	private ImageButton playButton;
	private ImageButton playlistButton;
	private ImageButton miniPlayButton;
	private ViewPager artworkPager;
	private Drawable defaultArtwork;
	private ImageView miniArtwork;
	private ImageView blurImage;
	/**
	 * Created in onCreate before the service is bound, because onServiceConnected and
	 * updateSongInfo both post to it.
	 */
	private PlayQueueHandler handler;
	/**
	 * The adapter actually set on queueView: queueAdapter wrapped for drag-drop, then wrapped
	 * again for swipe.
	 */
	private RecyclerView.Adapter wrappedAdapter;
	private RecyclerViewDragDropManager dragDropManager;
	private RecyclerViewSwipeManager swipeManager;
	private RecyclerViewTouchActionGuardManager touchGuardManager;

	/**
	 * Delta of the last seek really sent by a held seek button; a new seek goes out only once the
	 * delta has grown more than 250 ms past it.
	 */
	private long lastSeekDelta;

	TrackListAdapter queueAdapter;

	/**
	 * Actions chosen for gestures 0 to 3, filled by loadActionPrefs and indexed by
	 * runConfiguredAction; the song and album actions (gesture slots 4 and 5) are read on each use
	 * instead.
	 */
	private int[] actionMapping = new int[4];
	private SeekBar volumeSeekBar;
	/**
	 * Read from the background preference: 0 colors the player from the artwork swatch, 1 fills
	 * blurImage through BlurLoader, 2 uses the theme's primary color, 3 plain black or white by
	 * theme.
	 */
	private int backgroundMode = 0;
	/**
	 * Mini player coloring: 0 follows the artwork swatch, 1 uses the primary color, 2 black or
	 * white by theme.
	 */
	private int miniBackgroundMode = 1;
	/**
	 * True while a finger is on the progress or volume bar; refreshProgress then stops right after
	 * writing the time and slider value, skipping the paused blink.
	 */
	private boolean seekingInProgress = false;
	/**
	 * When true the pager sits below the header and the header gets its own background; otherwise
	 * the header is made transparent over the art.
	 */
	private boolean albumArtBelowToolbar = false;
	private View background;
	private View dragHandle1;
	private View headerBackground;

	private View headerLayout;
	private View dragHandle;
	TextView currentDuration;
	Slider progressSlider;
	private TextView songCount;
	private TextView extraInfo;
	private boolean useArtistImage = false;
	private boolean showSleepTimer = false;
	private boolean showEqualizer = false;

	protected NavigationDrawerFragment navDrawer;
	private ScrollView lyricsScroll;
	private TextView lyricsView;
	protected SlidingUpPanelLayout slidingLayout;

	protected RecyclerView queueView;
	private View ratingLayout;
	private AppCompatRatingBar ratingBar;
	private TextView panelSongTitle;
	/**
	 * Anchor for a held seek button: captured on its first repeat and shifted by a whole track
	 * duration when the seek crosses into another track.
	 */
	private long seekPosition = 0;
	/**
	 * The previous pager scroll state, -1 before any scroll, so that a DRAGGING to SETTLING step,
	 * which only a user swipe produces, can be detected; pageScrollTracking stays true from that
	 * step until the next idle.
	 */
	private int lastPageScrollState = -1;
	private boolean pageScrollTracking = false;
	protected BroadcastReceiver musicReceiver;

	/**
	 * Per-row callbacks from the queue adapter; row taps are handled by the click listener set in
	 * bindViews, so only the overflow menu does work here.
	 */
	private ItemSelectionListener itemListener = new ItemSelectionListener()
	{
		@Override
		public final void onMenuClick(View view, final TrackItem entry,
				final int position)
		{
			// Each item uses its string resource as both id and title, so the switch below matches
			// on R.string values, and equal order 1 keeps the items in insertion order.
			PopupMenu menu = new PopupMenu(PlayQueueActivity.this, view);
			menu.getMenu().add(Menu.NONE, R.string.play, 1, R.string.play);
			menu.getMenu().add(Menu.NONE, R.string.add_to_playlist, 1,
					R.string.add_to_playlist);
			menu.getMenu().add(Menu.NONE, R.string.share, 1, R.string.share);
			menu.getMenu().add(Menu.NONE, R.string.delete, 1, R.string.delete);
			menu.getMenu().add(Menu.NONE, R.string.go_album, 1,
					R.string.go_album);
			menu.getMenu().add(Menu.NONE, R.string.go_artist, 1,
					R.string.go_artist);
			menu.getMenu().add(Menu.NONE, R.string.remove, 1, R.string.remove);

			// The popup is shown before its listener is set, which works because menu clicks can
			// only arrive after this method returns.
			DialogHelper.showPopup(PlayQueueActivity.this,
					menu);

			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					switch (item.getItemId())
					{
					case R.string.play:
						// Choosing Play on the row already playing toggles play or pause instead
						// of restarting it; any other row becomes the new queue position.
						if (position == PlaybackHelper.getQueuePosition())
						{
							PlaybackHelper.playOrPause();
							updatePlayPauseIcons();
						}
						else
						{
							PlaybackHelper.setQueuePosition(position);
						}
						break;

					case R.string.add_to_playlist:
						PlaylistUtils.addTrackToPlaylist(PlayQueueActivity.this, entry.id);
						break;
					case R.string.go_album:
						openAlbum(entry.albumId, entry.album,
								entry.artist);
						break;
					case R.string.go_artist:
						openArtist(entry.artistId, entry.artist);
						break;
					case R.string.share:
						shareTrack(entry.title, entry.artist,
								entry.path);
						break;
					case R.string.delete:
						deleteTrack(entry);
						break;
					case R.string.remove:
						removeQueueItem(position);
						break;
					default:
						break;
					}
					return false;
				}
			});

		}

		@Override
		public final void onItemClick(int position)
		{
		}

		@Override
		public final boolean onItemLongClick(int position)
		{
			return false;
		}

	};

	/**
	 * Seek-back handler for a held Previous button. The first call (repeatcount 0) only records
	 * the start position; later calls move back by a delta that grows with hold time: ten times
	 * the held milliseconds under 5 s, then 50 s plus forty times the excess. Holding 2000 ms
	 * gives 20000 ms; holding 8000 ms gives 50000 + 3000 * 40 = 170000 ms.
	 */
	private final RepeatingImageButton.OnRepeatListener rewindListener = new RepeatingImageButton.OnRepeatListener()
	{
		@Override
		public final void onRepeat(final long duration, final int repeatcount)
		{
			if (service == null)
			{
				return;
			}
			long newpos;
			if (repeatcount == 0)
			{
				seekPosition = PlaybackHelper.getPosition();
				lastSeekDelta = 0;
			}
			else
			{
				long delta = duration < 5000 ? duration * 10
						: 50000 + (duration - 5000) * 40;
				// Each target is measured from the anchor, not from the last sent seek, so
				// throttled calls lose no distance.
				newpos = seekPosition - delta;
				if (newpos < 0)
				{
					// Seeking past the start jumps into the previous track (the entry before, not
					// the Previous button's restart of this one)
					int queuePosition = PlaybackHelper.getQueuePosition();
					// From queue position 0 this wraps to the last entry. Example: anchor 3000 and
					// delta 20000 give -17000; with 180000 ms as the duration read after the
					// change, anchor and target both gain it and the seek lands on 163000.
					PlaybackHelper.setQueuePosition(queuePosition > 0 ? queuePosition - 1
							: PlaybackHelper.getQueueSize() - 1);
					long dur = PlaybackHelper.getDuration();
					seekPosition += dur;
					newpos += dur;
				}
				// Throttles seeks: one is sent only when the delta has grown by more than 250 ms
				// since the last sent one, or when repeatcount is negative, while the display
				// refreshes on every call.
				if (delta - lastSeekDelta > 250 || repeatcount < 0)
				{
					PlaybackHelper.seek((int) newpos);
					lastSeekDelta = delta;
				}
				refreshProgress();
			}
		}
	};

	/**
	 * Seek-forward twin of rewindListener, sharing its delta curve, anchor and throttle.
	 */
	private final RepeatingImageButton.OnRepeatListener forwardListener = new RepeatingImageButton.OnRepeatListener()
	{
		@Override
		public final void onRepeat(final long duration, final int repeatcount)
		{
			if (service == null)
			{
				return;
			}
			long newpos;
			if (repeatcount == 0)
			{
				seekPosition = PlaybackHelper.getPosition();
				lastSeekDelta = 0;
			}
			else
			{
				long delta = duration < 5000 ? duration * 10
						: 50000 + (duration - 5000) * 40;
				newpos = seekPosition + delta;
				long dur = PlaybackHelper.getDuration();
				// dur is read before next(), so it is the finished track's length. Example: anchor
				// 170000 on a 180000 ms track with delta 20000 gives 190000; after next() both
				// drop by 180000 and the seek goes to 10000 in the new track.
				if (newpos >= dur)
				{
					// Seeking past the end jumps into the next track
					PlaybackHelper.next();
					seekPosition -= dur;
					newpos -= dur;
				}
				if (delta - lastSeekDelta > 250 || repeatcount < 0)
				{
					PlaybackHelper.seek((int) newpos);
					lastSeekDelta = delta;
				}
				refreshProgress();
			}
		}
	};

	/**
	 * Maps a tapped row to its adapter position; -1 means the view is not bound to a position, and
	 * the tap is dropped.
	 */
	private void playItemAt(View view)
	{
		int childAdapterPosition = queueView.getChildAdapterPosition(view);
		if (childAdapterPosition != -1)
		{
			PlaybackHelper.setQueuePosition(childAdapterPosition);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * False until setUpNavigationDrawer has assigned the fragment.
	 */
	public boolean isNavigationDrawerOpen()
	{
		return navDrawer != null && navDrawer.isDrawerOpen();
	}

	protected void closeNavigationDrawer()
	{
		if (navDrawer != null)
		{
			navDrawer.closeDrawer();
		}
	}

	/**
	 * Re-reads the background preference and applies it. Modes 0 and 1 reload the artwork, whose
	 * callback sets swatch or blur colors; mode 1 then falls through to the fixed header and text
	 * colors, as do modes 2, 3 and any other value.
	 */
	private void applyBackgroundMode()
	{
		backgroundMode = MusicUtils.getInstance(this)
				.getIntPreference("background");
		applyAlbumArtMargin();

		switch (backgroundMode)
		{
		case 0:
			loadCurrentArtwork();
			break;
		case 1:
			loadCurrentArtwork();
			// $FALL-THROUGH$
		default:
			applyHeaderBackground();
			applyTextColors();
			break;
		}

	}

	/**
	 * Fixed header colors for modes 1 to 3; mode 0 is left alone because applySwatchColors or
	 * applyThemeColors paint it once artwork loads or fails.
	 */
	private void applyHeaderBackground()
	{
		switch (backgroundMode)
		{
		case 1:
			headerBackground
					.setBackgroundColor(ContextCompat.getColor(this,
							R.color.transparent_little));
			headerLayout.setBackgroundColor(ContextCompat.getColor(this,
					R.color.transparent));
			break;
		case 2:
			ActivityThemeUtils.applyBackground(this, headerBackground, ThemeManager
					.getInstance().getPrimaryColor());
			applyPanelBackground(headerLayout);
			break;
		case 3:
			headerBackground
					.setBackgroundColor(ContextCompat.getColor(this,
							isDarkTheme() ? R.color.black : R.color.white));
			applyPanelBackground(headerLayout);
			break;
		default:
			break;
		}
	}

	/**
	 * Modes 1 and 3 use the accent color and mode 2 white; mode 0 text is colored from the artwork
	 * swatch instead.
	 */
	private void applyTextColors()
	{

		switch (backgroundMode)
		{
		case 1:
			setTextColors(ThemeManager.getInstance().getAccentColor(), currentDuration, totalDuration,
					extraInfo, songTitle, currArtist, panelSongTitle, songCount);
			break;
		case 2:
			setTextColors(ContextCompat.getColor(this,
					R.color.material_white), currentDuration, totalDuration,
					extraInfo, songTitle, currArtist, panelSongTitle, songCount);
			break;
		case 3:
			setTextColors(ThemeManager.getInstance().getAccentColor(), currentDuration, totalDuration,
					extraInfo, songTitle, currArtist, panelSongTitle, songCount);
			break;
		default:
			break;
		}
	}

	private static void setTextColors(int color, TextView... views)
	{
		for (TextView v : views)
		{
			v.setTextColor(color);
		}
	}

	/**
	 * Insets the pager by 20 dp on each side only in background mode 1 with margin_album_art on
	 * (default true). Either a margin or the below-toolbar setting pins the pager under the
	 * header; otherwise the rule is removed so the art can sit behind it.
	 */
	private void applyAlbumArtMargin()
	{
		int artMargin = 0;
		if (backgroundMode == 1
				&& MusicUtils.getInstance(this).getBoolean(
						"margin_album_art", Boolean.valueOf(true)))
		{
			/* sets album art margin based on user setting */
			artMargin = (int) DimensionUtils.dpToPx(this, 20.0F);
		}

		final RelativeLayout.LayoutParams imgLayoutParams =
				(RelativeLayout.LayoutParams) artworkPager
				.getLayoutParams();
		imgLayoutParams.setMargins(artMargin, artMargin, artMargin,
				artMargin);
		if (albumArtBelowToolbar || artMargin > 0)
		{
			imgLayoutParams.addRule(RelativeLayout.BELOW,
					R.id.ll_header);
		}
		else
		{
			// removeRule needs API 17; older versions clear the rule by setting its anchor to 0.
			if (DeviceUtils.hasJellyBeanMr1())
			{
				imgLayoutParams.removeRule(RelativeLayout.BELOW);
			}
			else
			{

				imgLayoutParams.addRule(RelativeLayout.BELOW, 0);
			}
		}
		artworkPager.requestLayout();

	}

	/**
	 * Looks up an artist's MediaStore id by exact name. The first row wins, 0 comes back when
	 * nothing matches or the query returns null, and the cursor is closed on both paths.
	 */
	public static long findArtistId(final Activity context, String name)
	{
		long artistId = 0;
		String where = "artist = ?";
		String[] whereArgs = {
				name
		};
		String[] projection = new String[] {
				"_id"
		};
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
				where, whereArgs, null);
		if (cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			artistId = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}
		return artistId;
	}

	/**
	 * Builds a cache key for either the artist image or the album art, depending on
	 * useArtistImage, moves the pager to the current queue position and loads the key into the
	 * mini artwork; the callbacks then set colors, the drawer header and placeholders.
	 */
	private void loadCurrentArtwork()
	{

		final String artPath = useArtistImage ? ShortcutUtils.getArtistImageKey(
				PlaybackHelper.getArtistId(),
				PlaybackHelper.getArtistName()) :

		ShortcutUtils
				.getAlbumArtKey(MusicUtils.getInstance(this).getAlbumArtSource(),
						PlaybackHelper.getAlbumId(),
						PlaybackHelper.getArtistName(),
						PlaybackHelper.getAlbumName(),
						PlaybackHelper.getPath(),
						PlaybackHelper.getTrackNumber());
		// scrollToPage ignores a negative position or the page already shown, and its page change
		// does not alter the queue position.
		scrollToPage(PlaybackHelper.getQueuePosition());
		ArtworkManager.getInstance(this)
				.loadArtwork(miniArtwork, artPath, new ArtworkManager.ArtworkCallback()
				{
					@Override
					public void onArtworkLoaded(Bitmap bitmap, Palette.Swatch swatch)
					{
						// Loaded art drives the swatch colors first; the drawer header is updated
						// only when a drawer has been set up.
						miniArtwork.setImageBitmap(bitmap);
						applySwatchColors(swatch, bitmap);
						if (navDrawer != null)
						{
							String artist = PlaybackHelper.getArtistName();
							String artKey = !useArtistImage ? ShortcutUtils.getArtistImageKey(
									PlaybackHelper.getArtistId(),
									PlaybackHelper.getArtistName())
									: ShortcutUtils.getAlbumArtKey(
											MusicUtils.getInstance(PlayQueueActivity.this).getAlbumArtSource(),
											PlaybackHelper.getAlbumId(),
											PlaybackHelper.getArtistName(),
											PlaybackHelper.getAlbumName(),
											PlaybackHelper.getPath(),
											PlaybackHelper.getTrackNumber());
							String track = PlaybackHelper.getTrackName();
							navDrawer.setHeaderArtwork(bitmap, artKey, track, artist,
									useArtistImage);
						}

					}

					// On failure the drawer header falls back to the artist image key, the mini
					// art to a letter tile or the default drawable, any blurImage background is
					// hidden and theme colors replace swatch colors.
					@Override
					public void onArtworkFailed()
					{
						if (navDrawer != null)
						{
							String artist = PlaybackHelper.getArtistName();
							String song = PlaybackHelper.getTrackName();
							String artKey = ShortcutUtils
									.getArtistImageKey(PlaybackHelper.getArtistId(),
											artist);
							navDrawer.setHeaderInfo(
									artKey,
									song,
									artist);
						}
						if (ArtworkManager.getInstance(
								PlayQueueActivity.this)
								.isLetterPlaceholderEnabled())
						{
							try
							{
								miniArtwork
										.setImageDrawable(ArtworkManager
												.getLetterDrawable(PlaybackHelper
														.getTrackName()));
							}
							catch (NullPointerException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							miniArtwork.setImageDrawable(defaultArtwork);
						}
						if (blurImage.getVisibility() == View.VISIBLE)
						{
							blurImage.setVisibility(View.INVISIBLE);
						}
						applyThemeColors();

					}

					// Fills the mini art with a placeholder only when it is empty, so the previous
					// track's art stays visible until the new one arrives.
					@Override
					public void onLoadStarted()
					{
						if (miniArtwork.getDrawable() == null)
						{
							if (ArtworkManager.getInstance(
									PlayQueueActivity.this)
									.isLetterPlaceholderEnabled())
							{
								try
								{
									miniArtwork
											.setImageDrawable(ArtworkManager
													.getLetterDrawable(PlaybackHelper
															.getTrackName()));
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								miniArtwork
										.setImageDrawable(defaultArtwork);
							}
						}

					}
				});

	}

	/**
	 * Applies colors for loaded art. In mode 0 a swatch sets the header color and its title text
	 * color on all player texts, and in mini mode 0 also the mini player and navigation bar; a
	 * null swatch falls back to applyThemeColors. Mode 1 restarts the blur loader with this
	 * bitmap, and other modes do nothing here.
	 */
	private void applySwatchColors(Palette.Swatch swatch, Bitmap bitmap)
	{
		System.out.println("" + backgroundMode);
		switch (backgroundMode)
		{
		case 0:
			try
			{
				if (swatch != null)
				{
					int color = swatch.getRgb();
					int titleTextColor = swatch.getTitleTextColor();
					headerBackground.setBackgroundColor(color);
					switch (miniBackgroundMode)
					{
					case 0:
						background.setBackgroundColor(color);
						tintNavigationBar(color);
						miniArtist.setTextColor(titleTextColor);
						miniSongTitle.setTextColor(titleTextColor);
						break;
					default:
						break;
					}
					currentDuration.setTextColor(titleTextColor);
					totalDuration.setTextColor(titleTextColor);
					extraInfo.setTextColor(titleTextColor);
					songCount.setTextColor(titleTextColor);
					songTitle.setTextColor(titleTextColor);
					currArtist.setTextColor(titleTextColor);
					if (albumArtBelowToolbar)
					{
						headerLayout.setBackgroundColor(color);
					}
					else
					{
						applyPanelBackground(headerLayout);
					}
				}
				else
				{
					applyThemeColors();
				}
			}
			catch (IllegalArgumentException | IllegalStateException e)
			{
				e.printStackTrace();
			}
			break;
		case 1:
			headerBackground
					.setBackgroundColor(ContextCompat.getColor(this,
							R.color.transparent_little));
			// restartLoader replaces any earlier run, so only the newest bitmap reaches blurImage;
			// id 5333 must stay distinct from the loader ids 20, 30 and 40 used elsewhere in this
			// activity.
			getSupportLoaderManager().restartLoader(5333, null,
					new ArtworkLoaderCallbacks(bitmap));
			break;
		default:
			break;
		}
	}

	/**
	 * Fallback colors for mode 0 when there is no swatch: black or white by theme for backgrounds,
	 * accent for all texts. Other modes are left untouched.
	 */
	protected final void applyThemeColors()
	{
		switch (backgroundMode)
		{
		case 0:
		{
			int color = ContextCompat.getColor(this,
					isDarkTheme() ? R.color.black : R.color.white);
			if (albumArtBelowToolbar)
			{
				headerLayout.setBackgroundColor(color);
			}
			else
			{
				applyPanelBackground(headerLayout);
			}
			headerBackground.setBackgroundColor(color);
			switch (miniBackgroundMode)
			{
			case 0:
			{
				background.setBackgroundColor(color);
				int miniTextColor = ThemeManager.getInstance().getAccentColor();
				miniArtist.setTextColor(miniTextColor);
				miniSongTitle.setTextColor(miniTextColor);
				tintNavigationBar(color);
				break;
			}
			default:
				break;
			}
			int textColor = ThemeManager.getInstance().getAccentColor();
			currentDuration.setTextColor(textColor);
			totalDuration.setTextColor(textColor);
			extraInfo.setTextColor(textColor);
			songTitle.setTextColor(textColor);
			currArtist.setTextColor(textColor);
			songCount.setTextColor(textColor);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Keeps the panel in step with the queue. With items and the panel expanded it re-tints the
	 * playlist button by queue visibility and clears the status bar tint; with items but not
	 * expanded it shows the panel. With an empty queue it hides the panel after the next layout
	 * pass, and only when bound to the service.
	 */
	final void updatePanelState()
	{
		if (PlaybackHelper.getQueueSize() > 0)
		{

			if (slidingLayout.isPanelExpanded())
			{
				if (queueContainer.getVisibility() == View.VISIBLE)
				{
					setTintedIcon(playlistButton, R.drawable.btn_playlist,
							new PorterDuffColorFilter(ThemeManager.getInstance()
									.getAccentColor(), PorterDuff.Mode.MULTIPLY));
				}
				else
				{
					playlistButton.setImageResource(R.drawable.btn_playlist);
				}
				if (tintManager == null)
				{
					tintManager = new SystemBarTintManager(this);
				}
				tintManager.setStatusBarAlpha(0.0F);
			}
			else
			{
				// A track has been cued up, slide the panel into view
				showPanel();
			}
		}
		else
		{
			// The queue has been emptied, slide the panel out of view
			if (service != null)
			{
				// The listener removes itself on its first call, so the hide runs once after
				// layout; removeOnGlobalLayoutListener needs API 16, hence the older call below.
				slidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener()
						{
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout()
							{
								ViewTreeObserver obs = slidingLayout
										.getViewTreeObserver();
								if (DeviceUtils.hasJellyBean())
								{
									obs.removeOnGlobalLayoutListener(this);
								}
								else
								{
									obs.removeGlobalOnLayoutListener(this);
								}

								hidePanel();

							}
						});
			}

		}
	}

	protected final void showPanel()
	{
		slidingLayout.showPanel();
		background.setVisibility(View.VISIBLE);
	}

	/**
	 * The mini player background is hidden even when the panel is already hidden or was never
	 * bound.
	 */
	public final void hidePanel()
	{
		if (slidingLayout != null && !slidingLayout.isPanelHidden())
		{
			slidingLayout.hidePanel();
		}
		background.setVisibility(View.GONE);
	}

	/**
	 * Refreshes every track-dependent view after a metadata change, but only while the queue is
	 * non-empty. Lyrics, audio info and rating are reloaded only if already visible, and the panel
	 * auto-expands only when launch_player_view is on and playback is running.
	 */
	final void updateSongInfo()
	{
		if (PlaybackHelper.getQueueSize() > 0)
		{
			final String trackName = PlaybackHelper.getTrackName();

			final String durationText = FormatUtils
					.formatDuration(PlaybackHelper.getDuration());

			// The slider range is the track length in milliseconds, matching the positions
			// refreshProgress writes into it.
			progressSlider.setMax(PlaybackHelper.getDuration());
			handler.post(new ProgressUpdater(this));

			totalDuration.setText("/" + durationText);
			updateQueueCount();

			if (extraInfo.getVisibility() == View.VISIBLE)
			{
				updateAudioInfo();
			}

			songTitle.setText(trackName);
			final String artistName = PlaybackHelper.getArtistName();
			currArtist.setText(artistName);
			miniSongTitle.setText(trackName);
			miniArtist.setText(artistName);
			if (lyricsScroll.getVisibility() == View.VISIBLE)
			{
				loadLyrics();
			}
			loadCurrentArtwork();
			updatePlayPauseIcons();

			if (MusicUtils.getInstance(this).getBoolean(
					"launch_player_view", Boolean.valueOf(false))
					&& PlaybackHelper.isPlaying())
			{
				expandPanel();
			}
			if (queueAdapter != null)
			{
				queueAdapter.highlightCurrent(this, queueView);
			}
			if (ratingLayout.getVisibility() == View.VISIBLE)
			{
				loadRating();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{

	}

	/**
	 * A user swipe shows up as DRAGGING then SETTLING, which sets pageScrollTracking. When the
	 * pager goes idle, the switch above reads the flag before the block below clears it, so the
	 * settled page becomes the queue position only after a user swipe.
	 */
	@Override
	public void onPageScrollStateChanged(int state)
	{
		switch (state)
		{
		case ViewPager.SCROLL_STATE_IDLE:
			if (PlaybackHelper.getQueuePosition() != artworkPager.getCurrentItem()
					&& this.pageScrollTracking)
			{
				PlaybackHelper.setQueuePosition(artworkPager.getCurrentItem());
			}
			break;
		default:
			break;
		}

		if (this.lastPageScrollState == ViewPager.SCROLL_STATE_DRAGGING
				&& state == ViewPager.SCROLL_STATE_SETTLING)
		{
			// The user released a swipe, so the page change comes from the user.
			this.pageScrollTracking = true;
		}
		else if (this.lastPageScrollState == ViewPager.SCROLL_STATE_SETTLING
				&& state == ViewPager.SCROLL_STATE_IDLE)
		{
			this.pageScrollTracking = false;
		}
		this.lastPageScrollState = state;

	}

	/**
	 * Pager gestures pass their own index into actionMapping; returning false leaves the gesture
	 * unconsumed, unlike the two taps below.
	 */
	@Override
	public final boolean onArtGesture(final int direction)
	{
		this.runConfiguredAction(direction);
		return false;
	}

	@Override
	public final boolean onArtDoubleTap()
	{
		this.runConfiguredAction(1);
		return true;
	}

	@Override
	public final boolean onArtSingleTap()
	{
		this.runConfiguredAction(0);
		return true;
	}

	/**
	 * Loader 30 is created on first use and restarted afterwards, so each call reads the current
	 * track's rating; its callback shows the rating layout.
	 */
	private void loadRating()
	{
		if (this.getSupportLoaderManager().getLoader(30) == null)
		{
			this.getSupportLoaderManager().initLoader(30,
					null, new RatingLoaderCallbacks());
		}
		else
		{
			this.getSupportLoaderManager().restartLoader(
					30, null, new RatingLoaderCallbacks());

		}

	}

	/**
	 * Removing queued REFRESH messages before sending keeps at most one REFRESH pending, so calls
	 * from onServiceConnected, clearQueue and the handler itself cannot start parallel loops.
	 */
	private void scheduleProgressUpdate(final long delay)
	{
		final Message message = handler.obtainMessage(PlayQueueHandler.REFRESH);
		handler.removeMessages(PlayQueueHandler.REFRESH);
		handler.sendMessageDelayed(message, delay);
	}

	/**
	 * Updates the elapsed time and slider and returns the delay in milliseconds before the next
	 * call. With no service it returns 500; while seeking or paused it also returns 500, and each
	 * paused call toggles the elapsed text so it blinks. Otherwise the delay is the time one
	 * slider pixel covers, capped at the time to the next whole second and floored at 20.
	 */
	public final long refreshProgress()
	{

		long remaining = 500;
		if (service == null)
		{
			return remaining;
		}
		try
		{
			final long position = PlaybackHelper.getPosition();
			final long duration = PlaybackHelper.getDuration();
			if (position >= 0 && duration > 0)
			{
				currentDuration.setText(TrackIdUtils.makeTimeString(
						this, position / 1000));
				progressSlider.setValue((int) position);
				if (seekingInProgress)
				{
					return remaining;
				}
				if (PlaybackHelper.isPlaying())
				{
					currentDuration.setVisibility(View.VISIBLE);
				}
				else
				{
					// Blink the elapsed time while paused
					final int visibility = currentDuration.getVisibility();
					currentDuration
							.setVisibility(visibility == View.INVISIBLE ? View.VISIBLE
									: View.INVISIBLE);
					return remaining;
				}

			}
			else
			{
				currentDuration.setText("--:--");
				progressSlider.setValue(1000);
			}
			// calculate the number of milliseconds until the next full second, so
			// the counter can be updated at just the right time
			final long untilNextSecond = 1000 - position % 1000;
			// calculate the number of milliseconds until the next update
			// based on the width of the progressbar
			long sliderWidth;
			sliderWidth = progressSlider.getWidth();
			if (sliderWidth == 0)
			{
				sliderWidth = 320;
			}
			// Example: a 240000 ms track on a 480 px slider gives 500, and at position 12300 the
			// next second is 700 away, so 500 stands. A 600000 ms track with width 0 divides by
			// 320, giving 1875, cut to 700. An exception thrown before this point leaves 500.
			remaining = duration / sliderWidth;

			if (remaining > untilNextSecond)
			{
				remaining = untilNextSecond;
			}
			else if (remaining < 20)
			{
				remaining = 20;
			}
		}
		catch (final Exception ignored)
		{
		}
		return remaining;
	}

	/**
	 * Seeks, then refreshes track info on the UI thread, which also resets the slider range and
	 * posts a progress update.
	 */
	private void seekToPosition(int position)
	{
		PlaybackHelper.seek(position);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateSongInfo();
			}
		});
	}

	/**
	 * Only user drags act, so setProgress calls from setVolume and updateVolumeSlider do not loop
	 * back into a second volume change. Volume goes to the system music stream or to the player as
	 * progress / max.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{

		if (!fromUser || service == null)
		{
			return;
		}

		switch (seekBar.getId())
		{
		case R.id.songProgressBar:
			seekToPosition(progress);
			break;
		case R.id.volume_seek_bar:
			Log.e("volume", ((float) progress) / seekBar.getMax() + "");
			final int max = seekBar.getMax();
			if (MusicUtils.getInstance(this).useSystemVolume())
			{
				setSystemVolume(progress, max);
			}
			else
			{
				PlaybackHelper.setVolume(((float) progress) / max);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Both bars set seekingInProgress, so a volume drag also pauses the blink in refreshProgress;
	 * the progress bar additionally forces the elapsed time visible.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

		switch (seekBar.getId())
		{
		case R.id.songProgressBar:
			seekingInProgress = true;
			currentDuration.setVisibility(View.VISIBLE);
			break;
		case R.id.volume_seek_bar:
			seekingInProgress = true;
			break;
		default:
			break;

		}

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		switch (seekBar.getId())
		{
		case R.id.songProgressBar:
			seekingInProgress = false;
			break;
		case R.id.volume_seek_bar:
			seekingInProgress = false;
			break;
		default:
			break;

		}

	}

	/**
	 * 0 shows the untinted repeat icon matching the theme, 1 the repeat icon and 2 the repeat-one
	 * icon, both accent-tinted; other values leave the button as it is.
	 */
	private void applyRepeatMode(final int mode)
	{
		switch (mode)
		{
		case 0:
			setIconByTheme(repeatButton, R.drawable.btn_repeat_dark,
					R.drawable.btn_repeat_light);
			break;
		case 1:
			setTintedIcon(repeatButton, R.drawable.btn_repeat_light,
					new PorterDuffColorFilter(ThemeManager.getInstance()
							.getAccentColor(), PorterDuff.Mode.MULTIPLY));
			break;
		case 2:
			setTintedIcon(repeatButton, R.drawable.btn_repeat_one_light,
					new PorterDuffColorFilter(ThemeManager.getInstance()
							.getAccentColor(), PorterDuff.Mode.MULTIPLY));
			break;
		default:
			break;
		}

	}

	/**
	 * Loads the queue through loader 20, created once and restarted afterwards; without a service
	 * it does nothing.
	 */
	public final void reloadQueue()
	{
		if (service != null)
		{
			if (this.getSupportLoaderManager().getLoader(20) == null)
			{
				this.getSupportLoaderManager().initLoader(
						20,
						null, new TrackLoaderCallbacks());
			}
			else
			{
				this.getSupportLoaderManager().restartLoader(
						20,
						null, new TrackLoaderCallbacks());

			}
		}
	}

	/**
	 * Shows a 1-based position over the queue size, so position 3 of 10 reads 4/10; an empty queue
	 * shows the raw position over 0.
	 */
	protected final void updateQueueCount()
	{

		final int queueLength = PlaybackHelper.getQueueSize();
		if (queueLength == 0)
		{
			songCount.setText(PlaybackHelper.getQueuePosition() + "/" + queueLength);
		}
		else
		{
			songCount.setText((PlaybackHelper.getQueuePosition() + 1) + "/" + queueLength);
		}
	}

	/**
	 * 0 shows the plain icon matching the theme, 1 the accent-tinted one; other values leave the
	 * button unchanged.
	 */
	public final void applyShuffleMode(final int mode)
	{
		switch (mode)
		{
		case 0:
			setIconByTheme(shuffleButton, R.drawable.btn_shuffle_dark,
					R.drawable.btn_shuffle_light);

			break;
		case 1:
			setTintedIcon(shuffleButton, R.drawable.btn_shuffle_light,
					new PorterDuffColorFilter(ThemeManager.getInstance()
							.getAccentColor(), PorterDuff.Mode.MULTIPLY));
			break;
		default:
			break;
		}
	}

	/**
	 * service is set first because the calls below, like the click handlers, skip their work while
	 * it is null; the last call starts the progress loop after 1 ms.
	 */
	@Override
	public void onServiceConnected(ComponentName classname, IBinder obj)
	{
		Log.d(TAG, "MusicUtilsServiceConnection: Service connected");

		service = IMusicService.ServiceStub
				.asInterface(obj);
		updatePanelState();
		updateSongInfo();
		applyShuffleMode(PlaybackHelper.getShuffleMode());
		applyRepeatMode(PlaybackHelper.getRepeatMode());
		reloadQueue();
		updateVolumeSlider();
		scheduleProgressUpdate(1);
	}

	/**
	 * Mirrors the current volume into the bar as a fraction of its max, from the system music
	 * stream or the player's own volume. Example: system volume 7 of 15 on a bar of 100 gives 46.
	 */
	private void updateVolumeSlider()
	{
		if (MusicUtils.getInstance(this).useSystemVolume())
		{
			float systemVolume = getSystemVolumeFraction();
			volumeSeekBar.setProgress((int) (systemVolume * volumeSeekBar
					.getMax()));
		}
		else
		{
			final int progress = (int) (PlaybackHelper.getVolume() * volumeSeekBar
					.getMax());
			volumeSeekBar
					.setProgress(progress);
		}
	}

	/**
	 * With service null, refreshProgress returns 500 without touching the views, so the handler
	 * loop keeps ticking idle until a reconnect.
	 */
	@Override
	public void onServiceDisconnected(final ComponentName classname)
	{
		Log.d(TAG, "MusicUtilsServiceConnection: Service disconnected");

		service = null;

	}

	/**
	 * Looks up and wires every view, builds the queue list with its drag, swipe and touch-guard
	 * managers, then applies theme colors, gesture actions and the art margin. The refresh methods
	 * dereference the fields set here, so this has to run before any of them.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public final void bindViews()
	{
		defaultArtwork = ContextCompat.getDrawable(
				PlayQueueActivity.this, R.drawable.default_artwork_small);
		songTitle = (TextView) findViewById(R.id.songTitle);
		currentDuration = (TextView) findViewById(R.id.songCurrentDuration);
		totalDuration = (TextView) findViewById(R.id.songTotalDuration);
		songCount = (TextView) findViewById(R.id.total_song_count);
		extraInfo = (TextView) findViewById(R.id.txt_extra_info);
		ImageView imgVolumeDown = (ImageView) findViewById(R.id.img_volume_down);
		ImageView imgVolumeUp = (ImageView) findViewById(R.id.img_volume_up);
		imgVolumeDown.setOnClickListener(this);
		imgVolumeUp.setOnClickListener(this);
		volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek_bar);
		if (DeviceUtils.hasJellyBean())
		{
			// mutate gives this bar its own thumb drawable, so the zero alpha does not hide other
			// thumbs built from the same resource.
			volumeSeekBar.getThumb().mutate().setAlpha(0);
		}

		updateVolumeControls();

		extraInfo = (TextView) findViewById(R.id.txt_extra_info);
		updateExtraInfoVisibility();

		miniSongTitle = (TextView) findViewById(R.id.mini_songTitle);
		panelSongTitle = (TextView) findViewById(R.id.asongTitle);
		lyricsView = (TextView) findViewById(R.id.lyrics);

		lyricsScroll = (ScrollView) findViewById(R.id.lyrics_scroll);
		queueView = (RecyclerView) findViewById(R.id.play_queue);
		dragHandle = findViewById(R.id.drag);

		repeatButton = (ImageButton) findViewById(R.id.btnRepeat);
		shuffleButton = (ImageButton) findViewById(R.id.btnShuffle);
		playButton = (ImageButton) findViewById(R.id.btnPlay);
		playlistButton = (ImageButton) findViewById(R.id.btnPlaylist);
		miniPlayButton = (ImageButton) findViewById(R.id.mini_btnPlay);

		ButtonTinter.tint(shuffleButton, DeviceUtils.createTintList(ContextCompat.getColor(
				this, R.color.transparent_40)));
		ButtonTinter.tint(repeatButton, DeviceUtils.createTintList(ContextCompat.getColor(
				this, R.color.transparent_40)));
		ButtonTinter.tint(miniPlayButton, DeviceUtils.createTintList(ContextCompat.getColor(
				this, R.color.transparent_40)));
		ButtonTinter.tint(imgVolumeDown, DeviceUtils.createTintList(ContextCompat.getColor(
				this, R.color.transparent_40)));
		ButtonTinter.tint(imgVolumeUp, DeviceUtils.createTintList(ContextCompat.getColor(
				this, R.color.transparent_40)));
		artworkPager = (ViewPager) findViewById(R.id.songimage);
		// The pager starts with an empty adapter; TrackLoaderCallbacks fills it once the queue
		// loads.
		artworkPager.setAdapter(new ArtPagerAdapter(PlayQueueActivity.this,
				new ArrayList<TrackItem>(0), PlayQueueActivity.this));
		artworkPager.addOnPageChangeListener(PlayQueueActivity.this);
		blurImage = (ImageView) findViewById(R.id.blurimage);
		background = findViewById(R.id.bg);
		dragHandle1 = findViewById(R.id.drag1);
		headerBackground = findViewById(R.id.player_header_bg);
		ImageButton playOptionButton = (ImageButton) findViewById(R.id.playoption);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);

		currArtist = (TextView) findViewById(R.id.curr_artist);

		miniArtwork = (ImageView) findViewById(R.id.mini_curr_icon);
		ratingBar = (AppCompatRatingBar) findViewById(R.id.songrating);
		ratingBar.setMax(5);
		ratingLayout = findViewById(R.id.ll_song_rating);

		miniArtist = (TextView) findViewById(R.id.mini_curr_artist);
		queueContainer = findViewById(R.id.playqueue_not_empty);
		RepeatingImageButton btnPrevious = (RepeatingImageButton) findViewById(R.id.btnPrevious);
		RepeatingImageButton btnNext = (RepeatingImageButton) findViewById(R.id.btnNext);
		progressSlider = (Slider) findViewById(R.id.songProgressBar);
		headerLayout = findViewById(R.id.ll_header);
		View statusBarSpacer = findViewById(R.id.dummy_status);

		try
		{
			// The placeholder takes the status bar's height where the status bar is translucent
			if (DeviceUtils.hasKitKat())
			{
				if (statusBarSpacer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
				{
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) statusBarSpacer
							.getLayoutParams();
					layoutParams.height = DeviceUtils
							.getStatusBarHeight(this);
					statusBarSpacer.requestLayout();
				}
			}
			else
			{
				if (statusBarSpacer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
				{
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) statusBarSpacer
							.getLayoutParams();
					layoutParams.height = 0;
					statusBarSpacer.requestLayout();
				}

			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		applyPanelBackground(headerLayout);

		btnPrevious.setRepeatListener(rewindListener);
		btnNext.setRepeatListener(forwardListener);
		progressSlider.setOnValueChangedListener(this);
		miniPlayButton.setOnClickListener(this);
		playOptionButton.setOnClickListener(this);
		backArrow.setOnClickListener(this);

		// Touches on the lyrics go to this detector, whose double tap hides the lyrics.
		final GestureDetector lyricsTapDetector = new GestureDetector(
				PlayQueueActivity.this, new DoubleTapListener(), null,
				true);
		lyricsScroll.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent e)
			{

				return lyricsTapDetector.onTouchEvent(e);

			}
		});

		queueView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
		});

		btnPrevious.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		playButton.setOnClickListener(this);
		playlistButton.setOnClickListener(this);
		repeatButton.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		ratingBar.setOnRatingBarChangeListener(this);

		touchGuardManager = new RecyclerViewTouchActionGuardManager();
		touchGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
		touchGuardManager.setEnabled(true);

		dragDropManager = new RecyclerViewDragDropManager();
		dragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat
				.getDrawable(this, R.drawable.material_shadow_z3));

		swipeManager = new RecyclerViewSwipeManager();

		TrackListAdapter adapter = new TrackListAdapter(PlayQueueActivity.this,
				new ArrayList<TrackItem>(), itemListener);
		adapter.setOnItemClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				playItemAt(v);
			}
		});
		// queueAdapter keeps the unwrapped adapter for direct edits such as moves, removals,
		// clearing and highlighting, while the view only ever sees the wrapped chain.
		adapter.initialize();
		queueAdapter = adapter;
		wrappedAdapter = dragDropManager.createWrappedAdapter(adapter);
		wrappedAdapter = swipeManager.createWrappedAdapter(wrappedAdapter);

		final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

		// Change animations are enabled by default since support-v7-recyclerview v22.
		// Need to disable them when using animation indicator.
		animator.setSupportsChangeAnimations(false);
		queueView.setLayoutManager(new LinearLayoutManager(
				PlayQueueActivity.this));
		queueView.setAdapter(wrappedAdapter);
		queueView.setItemAnimator(animator);
		// The touch guard attaches before the swipe and drag-drop managers; onDestroy releases all
		// three and then the wrapped chain.
		touchGuardManager.attachRecyclerView(queueView);
		swipeManager.attachRecyclerView(queueView);

		dragDropManager.attachRecyclerView(queueView);

		refreshUi();

		loadActionPrefs();
		applyAlbumArtMargin();

		dragHandle1.setOnClickListener(this);

		// A tap on the collapsed bar goes through performClick to onClick, which expands the
		// panel; a swipe up expands it too, right plays the previous track and left the next.
		dragHandle1.setOnTouchListener(new SwipeTouchListener(
				PlayQueueActivity.this)
		{
			@Override
			public final void onTap()
			{
				super.onTap();
				dragHandle1.performClick();
			}

			@Override
			public final void onSwipeUp()
			{
				super.onSwipeUp();
				expandPanel();
			}

			@Override
			public final void onSwipeRight()
			{

				super.onSwipeRight();
				PlaybackHelper.previous();
			}

			@Override
			public final void onSwipeLeft()
			{
				super.onSwipeLeft();
				PlaybackHelper.next();
			}
		});

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Reads the sample rate and bitrate from the file's first track. A missing key or an
	 * unreadable file throws and clears the text. Throwable is caught too, so errors from the
	 * platform stay in this method. The extractor is released either way.
	 */
	private void updateAudioInfo()
	{
		MediaExtractor mediaExtractor = new MediaExtractor();
		try
		{
			String currentSong = PlaybackHelper.getPath();
			if (currentSong != null)
			{
				mediaExtractor.setDataSource(currentSong);
				MediaFormat mediaFormat = mediaExtractor
						.getTrackFormat(0);
				int bitrate = mediaFormat
						.getInteger("bitrate");
				int sampleRate = mediaFormat
						.getInteger("sample-rate");
				extraInfo.setText(FormatUtils.formatSampleRate(sampleRate) + " "
						+ FormatUtils.formatBitrate(bitrate));
			}
		}
		catch (NoSuchMethodError e)
		{
			e.printStackTrace();
			extraInfo.setText("");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			extraInfo.setText("");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			extraInfo.setText("");
		}
		finally
		{
			mediaExtractor.release();
		}
	}

	/**
	 * Shown only for premium users with show_extra_info on (default true); INVISIBLE keeps its
	 * layout space so nothing shifts.
	 */
	private void updateExtraInfoVisibility()
	{
		final MusicUtils settings = MusicUtils.getInstance(this);

		final boolean visible = settings.isPremium()
				&& settings.getBoolean("show_extra_info", Boolean.valueOf(true));

		if (visible)
		{
			extraInfo.setVisibility(View.VISIBLE);
		}
		else
		{
			extraInfo.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The seek bar listener is attached only when the controls are shown; hiding them later leaves
	 * the listener in place.
	 */
	private void updateVolumeControls()
	{
		final MusicUtils settings = MusicUtils.getInstance(this);

		final boolean visible = settings.getBoolean("show_volume_controls",
				Boolean.valueOf(false));

		if (visible)
		{
			volumeSeekBar.setOnSeekBarChangeListener(this);
			findViewById(R.id.ll_volume).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.ll_volume).setVisibility(View.GONE);
		}
	}

	/**
	 * With art below the toolbar, modes 2 and 3 paint the view with the primary color or black or
	 * white by theme, and other modes leave it as is; with art under the header it is made
	 * transparent.
	 */
	private void applyPanelBackground(View v)
	{
		if (albumArtBelowToolbar)
		{
			switch (backgroundMode)
			{
			case 2:
				ActivityThemeUtils.applyBackground(this, v, ThemeManager
						.getInstance().getPrimaryColor());
				break;
			case 3:
				v.setBackgroundColor(ContextCompat.getColor(this,
						isDarkTheme() ? R.color.material_black
								: R.color.material_white));
				break;
			default:
				break;
			}
		}
		else
		{
			v.setBackgroundColor(ContextCompat.getColor(this,
					R.color.transparent));
		}

	}

	/**
	 * Applies a move to the list adapter, the service queue and the artwork pager in turn, keeping
	 * their indexes aligned, then shows the page at the position the service returns and refreshes
	 * the count.
	 */
	public final void moveQueueItem(TrackItem toMove, int from, int to)
	{
		queueAdapter.moveItem(toMove, from, to);
		final int pos = PlaybackHelper.moveQueueItem(from, to);
		((ArtPagerAdapter) artworkPager.getAdapter()).moveItem(from, to);
		scrollToPage(pos);
		updateQueueCount();
	}

	/**
	 * selectedCount is the selection count. A count of 0 shows a hint, and a null id array queues
	 * nothing.
	 */
	public final void addSongsToQueue(final int selectedCount, List<TrackItem> selected)
	{

		if (selectedCount == 0)
		{
			ToastHelper.showMessage(this,
					"Please select atLeast one Song",
					Toast.LENGTH_LONG);
		}
		else
		{
			final long[] ids = TrackIdUtils.getSongIds(this, selected);
			if (ids != null)
			{
				PlaybackHelper.addToQueue(this, ids);
			}
		}

	}

	public final void addSongsToPlaylist(List<TrackItem> entries)
	{
		PlaylistUtils.addToPlaylist(this, TrackIdUtils.getSongIds(this, entries));
	}

	/**
	 * Like addSongsToQueue, but plays the selected songs in the given mode starting from position.
	 */
	public final void handleAlbumSelection(final int selectedCount, List<TrackItem> selected,
			int position, final int mode)
	{
		if (selectedCount == 0)
		{
			ToastHelper.showMessage(this,
					"Please select atLeast one Album",
					Toast.LENGTH_LONG);
		}
		else
		{
			final long[] ids = TrackIdUtils.getSongIds(this, selected);
			if (ids != null)
			{
				PlaybackHelper.playList(ids, mode, position);
			}
		}

	}

	/**
	 * Gesture action 4 is read at each call, so a changed setting applies without loadActionPrefs.
	 */
	public final void handleSongAction(int position)
	{
		dispatchQueueAction(MusicUtils.getInstance(this).getGestureAction(4), position);
	}

	/**
	 * Runs one configured queue action on an item: 0 removes it, 1 moves it to play next, 2 passes
	 * its position to handleTrackClick, 3 moves it to the end. Any other value does nothing.
	 */
	private void dispatchQueueAction(final int action, final int position)
	{
		switch (action)
		{
		case 0:
			removeQueueItem(position);
			break;
		case 1:
		{
			final int currentPosition = PlaybackHelper.getQueuePosition();
			if (position != currentPosition)
			{
				// Moves the item to just after the playing track. Example: with current 4,
				// position 7 gives 5 and position 2 gives 4; the playing item itself stays put.
				int newposition = position > currentPosition ? currentPosition + 1
						: currentPosition;
				moveQueueItem(queueAdapter.getItem(position), position,
						newposition);
			}
			break;
		}
		case 2:
			// Redraws the row before handing its position to handleTrackClick.
			queueAdapter.notifyItemChanged(position);
			handleTrackClick(position);
			break;
		case 3:
			if (position != PlaybackHelper.getQueuePosition())
			{
				// Moves any item but the playing one to the last slot.
				int newposition = PlaybackHelper.getQueueSize() - 1;
				moveQueueItem(queueAdapter.getItem(position), position,
						newposition);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes the row from the list and the pager; an emptied list then stops playback through
	 * onQueueEmpty, otherwise the count is refreshed.
	 */
	void removeQueueItem(final int position)
	{
		if (queueAdapter != null)
		{
			queueAdapter.removeItem(position);
			if (artworkPager.getAdapter() != null)
			{
				((ArtPagerAdapter) artworkPager.getAdapter()).removeItem(position);
			}
			if (queueAdapter.getItemCount() == 0)
			{
				onQueueEmpty();
			}
			else
			{
				updateQueueCount();
			}
		}
	}

	public final void handleAlbumAction(int position)
	{
		dispatchQueueAction(MusicUtils.getInstance(this).getGestureAction(5), position);
	}

	private void loadActionPrefs()
	{
		actionMapping[0] = MusicUtils.getInstance(this).getGestureAction(0);

		actionMapping[1] = MusicUtils.getInstance(this).getGestureAction(1);

		actionMapping[2] = MusicUtils.getInstance(this).getGestureAction(2);

		actionMapping[3] = MusicUtils.getInstance(this).getGestureAction(3);
	}

	/**
	 * Re-applies the theme-driven colors and icons. The play button background is mutated so the
	 * accent filter stays on this button; Lollipop and later tint the volume progress with a tint
	 * list, older versions with a color filter.
	 */
	public final void refreshUi()
	{
		applyHeaderBackground();
		applyMiniPlayerColors();
		applyTextColors();
		playButton
				.getBackground()
				.mutate()
				.setColorFilter(
						new PorterDuffColorFilter(ThemeManager.getInstance()
								.getAccentColor(),
								PorterDuff.Mode.MULTIPLY));
		progressSlider.setBackgroundColor(ThemeManager.getInstance()
				.getAccentColor());

		applyShuffleMode(PlaybackHelper.getShuffleMode());
		applyRepeatMode(PlaybackHelper.getRepeatMode());

		updateSeekbarThumb();
		updateKeepScreenOn();
		if (DeviceUtils.hasLollipop())
		{
			volumeSeekBar.setProgressTintList(ColorStateList
					.valueOf(ThemeManager.getInstance().getAccentColor()));
		}
		else
		{
			volumeSeekBar.getProgressDrawable().setColorFilter(
					new PorterDuffColorFilter(ThemeManager.getInstance().getAccentColor(), PorterDuff.Mode.SRC_ATOP));
		}

	}

	/**
	 * Mode 0 is not handled here because its colors come from the artwork swatch.
	 */
	public final void applyMiniPlayerColors()
	{
		final int miniTextColor;
		final int primaryColor = ThemeManager.getInstance().getPrimaryColor();

		switch (miniBackgroundMode)
		{
		case 1:
			ActivityThemeUtils.applyBackground(this, background,
					primaryColor);
			miniSongTitle
					.setTextColor(ContextCompat.getColor(PlayQueueActivity.this,
							R.color.material_white));
			miniArtist
					.setTextColor(ContextCompat.getColor(PlayQueueActivity.this,
							R.color.white));
			updateNavigationBarTint();
			break;
		case 2:
			int miniBackgroundColor = ContextCompat.getColor(this,
					isDarkTheme() ? R.color.material_black : R.color.material_white);
			background.setBackgroundColor(miniBackgroundColor);

			miniTextColor = ThemeManager.getInstance().getAccentColor();

			setTextColors(miniTextColor, miniSongTitle, miniArtist);
			tintNavigationBar(miniBackgroundColor);

			break;
		default:
			break;
		}

	}

	/**
	 * keep_screen_on defaults to false, so the flag is cleared unless the user turned it on.
	 */
	private void updateKeepScreenOn()
	{
		final boolean keepScreenEnabled = MusicUtils.getInstance(this)
				.getBoolean("keep_screen_on",
						Boolean.valueOf(false));
		if (keepScreenEnabled)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void updateSeekbarThumb()
	{
		if (progressSlider == null)
		{
			return;
		}
		final MusicUtils settings = MusicUtils.getInstance(this);
		final boolean show = settings.getBoolean("show_seekbar_thumb",
				Boolean.valueOf(true));

		if (!show)
		{
			// Hide thumb
			progressSlider.c(View.GONE);
		}
		else
		{
			// Show thumb
			progressSlider.c(View.VISIBLE);
		}
	}

	/**
	 * Routes drawer rows 1 to 12, and other positions do nothing. Row 2 opens the player only with
	 * a non-empty queue, first showing the panel if it is hidden.
	 */
	@Override
	public void onDrawerItemSelected(int position)
	{
		switch (position)
		{
		case 1:
			FragmentHelper.showFragment(this, new HomeFragment());
			break;
		case 2:
			if (PlaybackHelper.getQueueSize() > 0)
			{

				if (slidingLayout != null && slidingLayout.isPanelHidden())
				{
					showPanel();
				}
				expandPanel();
			}
			else
			{
				ToastHelper
						.show(this,
								R.string.nothing_is_playing_or_queued_play_songs_to_see_this,
								Toast.LENGTH_LONG);
			}
			break;
		case 3:
			FragmentHelper.showFragment(this, new HomeFragment());
			break;
		case 4:
			PackageManager pm = getPackageManager();
			try
			{
				// getPackageInfo throws NameNotFoundException when the tagger app is not
				// installed, which leads to its store page below; with no launch intent, an action
				// intent named after the package is tried instead.
				pm.getPackageInfo("us.syvitro.musictagger",
						PackageManager.GET_ACTIVITIES);
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(
						"us.syvitro.musictagger");
				try
				{
					if (launchIntent != null)
					{
						ActivityLauncher.startActivitySafely(this, launchIntent,
								R.string.no_app_found);
					}
					else
					{
						ActivityLauncher.startActivitySafely(this, new Intent(
								"us.syvitro.musictagger"),
								R.string.no_app_found);
					}
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this, "Error launching app",
							Toast.LENGTH_SHORT).show();
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Intent storeIntent = new Intent(
						Intent.ACTION_VIEW);
				storeIntent.setData(Uri
						.parse("market://details?id=us.syvitro.musictagger"));

				ActivityLauncher
						.startActivitySafely(this, storeIntent, R.string.no_app_found);

			}

			break;
		case 5:
			ActivityLauncher.startActivitySafely(this, new Intent(this, SettingsActivity.class),
					R.string.no_app_found);
			break;
		case 6:
			ActivityLauncher.openEqualizer(this);
			break;
		case 7:
			// Premium users get a message and skip the store page.
			if (MusicUtils.getInstance(this).isPremium())
			{
				Toast.makeText(this, R.string.appturbo_popup,
						Toast.LENGTH_LONG).show();
				break;
			}
			Intent marketIntent = new Intent(
					Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id="
					+ getString(R.string.pro_package_name)));

			ActivityLauncher.startActivitySafely(this, marketIntent,
					R.string.no_app_found);

			break;
		case 8:
			showSleepTimer();
			break;
		case 9:
			String packageName = getPackageName();
			String appName = getApplicationInfo().loadLabel(
					getPackageManager()).toString();
			String recommend = String.format(
					getString(R.string.recommend_download_app),
					appName, packageName, packageName);
			final Intent recommendAppIntent = new Intent(
					Intent.ACTION_SEND);
			recommendAppIntent.setType("text/plain");
			recommendAppIntent.putExtra(
					Intent.EXTRA_TEXT, recommend);

			startActivity(Intent.createChooser(recommendAppIntent,
					getResources().getString(R.string.share_via)));

			break;
		case 10:
			final Intent rateIntent = new Intent(Intent.ACTION_VIEW);
			rateIntent.setData(Uri.parse("market://details?id="
					+ getPackageName()));
			ActivityLauncher.startActivitySafely(this, rateIntent,
					R.string.no_app_found);
			break;
		case 11:
			Intent goToMarket = new Intent(Intent.ACTION_VIEW);
			goToMarket.setData(Uri.parse("market://search?q=pub:"
					+ getString(R.string.dev_name)));

			ActivityLauncher.startActivitySafely(this, goToMarket,
					R.string.no_app_found);
			break;
		case 12:

			String[] emailAddresses = {
				getString(R.string.dev_email)
			};
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_player));
			emailIntent.setType("text/html");
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityLauncher.startActivitySafely(this, Intent.createChooser(emailIntent, "Send mail"), R.string.no_app_found);
			break;
		default:
			break;
		}

	}

	/**
	 * Creates the tint manager lazily; updatePanelState shares the same instance.
	 */
	public final void setStatusBarAlpha(int alpha)
	{
		if (tintManager == null)
		{
			tintManager = new SystemBarTintManager(
					this);
		}
		tintManager.setStatusBarAlpha(alpha);
	}

	/**
	 * Expanding clears the status bar tint, makes the panel title the drag view and re-tints the
	 * playlist button by queue visibility; collapsing restores full tint and the handle as drag
	 * view.
	 */
	public final void bindSlidingPanel()
	{
		slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener()
		{
			@Override
			public void onPanelSlide(View panel,
					float slideOffset)
			{
				Log.i(TAG, "onPanelSlide, offset " + slideOffset);
			}

			@Override
			public void onPanelExpanded(View panel)
			{
				Log.i(TAG, "onPanelExpanded");
				setStatusBarAlpha(0);

				if (queueContainer.getVisibility() == View.VISIBLE)
				{
					setTintedIcon(playlistButton, R.drawable.btn_playlist,
							new PorterDuffColorFilter(currentAccentColor(), PorterDuff.Mode.MULTIPLY));
				}
				else
				{
					resetPlaylistButton(playlistButton);
				}

				slidingLayout.setDragView(panelSongTitle);

			}

			@Override
			public void onPanelCollapsed(View panel)
			{
				Log.i(TAG, "onPanelCollapsed");
				setStatusBarAlpha(255);

				slidingLayout.setDragView(dragHandle);

			}

			@Override
			public void onPanelAnchored(View panel)
			{
				Log.i(TAG, "onPanelAnchored");
			}

			@Override
			public void onPanelHidden(View panel)
			{
				Log.i(TAG, "onPanelHidden");
			}

		});
	}

	/**
	 * Until this runs navDrawer stays null, and every drawer-related call in this class skips the
	 * drawer.
	 */
	public void setUpNavigationDrawer(
			int[] draw_icons,
			String[] draw_items)
	{
		navDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		navDrawer.setUp(
				(DrawerLayout) findViewById(R.id.drawer_layout),
				draw_icons,
				draw_items);

	}

	/**
	 * gesture indexes actionMapping, so it must be 0 to 3: 0 is a single tap, 1 a double tap, and
	 * other values come from the pager gesture. Action values: 0 lyrics, 1 rating, 2 favorite, 3
	 * add to playlist, 4 collapse, 5 queue, 6 play or pause, 7 equalizer, 8 sleep timer, 9
	 * settings, 10 share. Any other value does nothing.
	 */
	private void runConfiguredAction(int gesture)
	{
		final int action = actionMapping[gesture];
		switch (action)
		{
		case 0:
			if (lyricsScroll.getVisibility() != View.VISIBLE)
			{
				loadLyrics();
			}
			else
			{
				hideLyrics();
			}
			break;
		case 1:
			if (ratingLayout.getVisibility() != View.VISIBLE)
			{
				loadRating();
			}
			else
			{
				ratingLayout.setVisibility(View.INVISIBLE);
			}
			break;
		case 2:
			PlaybackHelper.toggleFavorite();
			break;
		case 3:
			PlaylistUtils.addTrackToPlaylist(this,
					PlaybackHelper.getAudioId());
			break;
		case 4:
			if (slidingLayout != null
					&& slidingLayout.isPanelExpanded())
			{
				slidingLayout.collapsePanel();
			}

			break;
		case 5:
			togglePlaylistPanel();
			break;
		case 6:
			PlaybackHelper.playOrPause();
			updatePlayPauseIcons();
			break;
		case 7:
			ActivityLauncher.openEqualizer(this);
			break;
		case 8:
			showSleepTimer();
			break;
		case 9:
			startActivity(new Intent(this, SettingsActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		case 10:
			shareCurrentSong();
			break;
		default:
			break;
		}

	}

	/**
	 * Seeds the equalizer table only when it has no presets, with sixteen named presets of seven
	 * values each. An exception stops the remaining inserts and is only logged.
	 */
	public static void loadDefaultPresets(final EqualizerDb db)
	{
		boolean foundPresets = false;
		final Cursor c = db.getPresets();
		if (c != null)
		{
			foundPresets = c.getCount() > 0;
			c.close();
		}
		if (!foundPresets)
		{
			try
			{
				db.addPreset("Flat", 16, 16, 16, 16, 16, 16, 16);
				db.addPreset("Bass Only", 31, 31, 31, 0, 0, 0, 31);
				db.addPreset("Treble Only", 0, 0, 0, 31, 31, 31, 0);
				db.addPreset("Rock", 16, 18, 16, 17,
						19, 20, 22);
				db.addPreset("Grunge", 13, 16, 18, 19,
						20, 17, 13);
				db.addPreset("Metal", 12, 16, 16, 16,
						20, 24, 16);
				db.addPreset("Dance", 14, 18, 20, 17,
						16, 20, 23);
				db.addPreset("Country", 16, 16, 18, 20,
						17, 19, 20);
				db.addPreset("Jazz", 16, 16, 18, 18,
						18, 16, 20);
				db.addPreset("Speech", 14, 16, 17, 14,
						13, 15, 16);
				db.addPreset("Classical", 16, 18, 18, 16,
						16, 17, 18);
				db.addPreset("Blues", 16, 18, 19, 20,
						17, 18, 16);
				db.addPreset("Opera", 16, 17, 19, 20,
						16, 24, 18);
				db.addPreset("Swing", 15, 16, 18, 20,
						18, 17, 16);
				db.addPreset("Acoustic", 17, 18, 16, 19,
						17, 17, 14);
				db.addPreset("New Age", 16, 19, 15, 18,
						16, 16, 18);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the display preferences into fields and creates the handler before connectToService,
	 * because the connection callback schedules on it. The receiver registered here is
	 * unregistered in onDestroy.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setupContentView();
		setupToolbar();
		handler = new PlayQueueHandler(this);
		backgroundMode = MusicUtils.getInstance(this)
				.getIntPreference("background");
		miniBackgroundMode = MusicUtils.getInstance(this)
				.getMiniBackground();
		albumArtBelowToolbar = MusicUtils.getInstance(this).isAlbumArtBelowToolbar(
				"ellipse");
		useArtistImage = MusicUtils.getInstance(this).useArtistImagePlayingView();
		showEqualizer = MusicUtils.getInstance(this).showEqualizer();
		showSleepTimer = MusicUtils.getInstance(this).showSleepTimer();

		connectToService();
		musicReceiver = new MusicBroadcastReceiver();
		final IntentFilter filter = new IntentFilter();

		filter.addAction("MusicService.QUEUE_CHANGED");
		filter.addAction("MusicService.MODE_CHANGED");
		filter.addAction("MusicService.META_CHANGED");
		filter.addAction("MusicService.PLAYSTATE_CHANGED");
		filter.addAction("volume_change");
		registerReceiver(musicReceiver, filter);

	}

	/**
	 * Inflates the main menu and hooks the search view to this activity's searchable
	 * configuration; a submitted query collapses the view and returns false so the search view
	 * still runs its default search.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);

		boolean showAdBadge =
				"ellipse".equalsIgnoreCase("free")
						|| "ellipse".equalsIgnoreCase("pluto")
						|| "ellipse".equalsIgnoreCase("ellipse")
						|| "ellipse".equalsIgnoreCase("musicplayer");

		if (showAdBadge)
		{
			final MenuItem freeApp = menu.findItem(R.id.freeapp);

			final a.a.a.d.a_2 badgeStyle = new a.a.a.d.a_2(
					PlayQueueActivity.this, a.a.a.b_2.a());
			a.a.a.c badge = a.a.a.c.a(freeApp.getIcon(), badgeStyle);
			freeApp.setIcon(badge.a_5);
			((a.a.a.d) badge.b).a("AD");
		}

		// Associate searchable configuration with the SearchView
		final MenuItem searchItem = menu.findItem(R.id.action_search);

		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				MenuItemCompat.collapseActionView(searchItem);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query)
			{
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rate and play-all are handled here; every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
		case R.id.menu_rate:
			RateHelper.showRateDialog(this, getString(R.string.dev_email));
			break;
		case R.id.playall:
			playAll();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;

		}
		return result;
	}

	public final void refreshNavigationDrawer()
	{
		if (navDrawer != null)
		{
			if (navDrawer.drawerAdapter != null)
			{
				navDrawer.drawerAdapter.notifyDataSetChanged();
			}
			navDrawer.refreshDrawer();
		}

	}

	public final void expandPanel()
	{
		if (slidingLayout != null && !slidingLayout.isPanelExpanded())
		{
			slidingLayout.expandPanel();
		}
	}

	/**
	 * Posts one check to this thread's looper: if the panel is still not expanded it expands only
	 * while playing. The check is not retried.
	 */
	public final void expandPanelWhenReady(boolean start)
	{
		if (start)
		{
			final Handler h = new Handler();
			final Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					if (slidingLayout != null && !slidingLayout.isPanelExpanded())
					{
						if (PlaybackHelper.isPlaying())
						{
							slidingLayout.expandPanel();
						}

						h.removeCallbacksAndMessages(null);
					}
				}
			};
			h.post(r);
		}
	}

	/**
	 * Plays every song from the first one in mode 0.
	 */
	public final void playAll()
	{
		PlaybackHelper.playList(
				TrackIdUtils.getAllSongIds(this), 0, 0);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds only when no service token exists yet.
	 */
	@Override
	public final void ensureServiceConnected()
	{
		if (serviceToken == null)
		{
			connectToService();
		}

	}

	@Override
	public final void connectToService()
	{
		serviceToken = PlaybackHelper
				.bindToService(this,
						this,
						this.getIntent());
	}

	/**
	 * Any drag in progress is cancelled, so the queue is not left mid-move while the activity is
	 * paused.
	 */
	@Override
	protected void onPause()
	{
		if (dragDropManager != null)
		{
			dragDropManager.cancelDrag();
		}
		super.onPause();

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The new intent replaces the old one and the service is bound again with it.
	 */
	@Override
	public void onNewIntent(final Intent intent)
	{
		setIntent(intent);
		connectToService();
	}

	/**
	 * Stops the progress loop first so no pending REFRESH runs after teardown, then releases the
	 * list managers before detaching and releasing the adapter chain.
	 */
	@Override
	protected void onDestroy()
	{
		handler.removeMessages(PlayQueueHandler.REFRESH);

		unregisterReceiver(musicReceiver);
		musicReceiver = null;
		if (dragDropManager != null) {
			dragDropManager.release();
			dragDropManager = null;
		}

		if (swipeManager != null) {
			swipeManager.release();
			swipeManager = null;
		}

		if (touchGuardManager != null) {
			touchGuardManager.release();
			touchGuardManager = null;
		}

		if (queueView != null) {
			queueView.setItemAnimator(null);
			queueView.setAdapter(null);
			queueView = null;
		}

		if (wrappedAdapter != null) {
			WrapperAdapterUtils.releaseAll(wrappedAdapter);
			wrappedAdapter = null;
		}

		queueAdapter = null;

		super.onDestroy();
	}

	/**
	 * Applies a changed preference live. Display keys update views here, and theme keys rebuild
	 * the activity, with recreate on Honeycomb and later or a finish and relaunch with the same
	 * intent before that. Many keys forward the new value to the service through
	 * PlaybackHelper.setPreference, and some only send a refresh broadcast.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences preferences,
			final String key)
	{
		switch (key)
		{
		case "tinted_navigation_bar":
			updateNavigationBarTint();
			break;
		case "tinted_status_bar":
			if (DeviceUtils.hasHoneycomb())
			{
				recreate();
			}
			else
			{
				Intent intent = getIntent();
				finish();
				ActivityLauncher.startActivitySafely(this, intent, R.string.no_app_found);

			}
			break;
		case "base_theme":
			applyBaseTheme();
			if (DeviceUtils.hasHoneycomb())
			{
				recreate();
			}
			else
			{
				Intent intent = getIntent();
				finish();
				ActivityLauncher.startActivitySafely(this, intent, R.string.no_app_found);

			}
			break;
		case "show_seekbar_thumb":
			updateSeekbarThumb();
			break;
		case "keep_screen_on":
			updateKeepScreenOn();
			break;
		case "prefer_embedded":
			sendBroadcast(new Intent("MusicService.META_CHANGED"));
			break;

		case "background":
			applyBackgroundMode();
			break;
		case "mini_background":
			// Mode 0 needs the artwork swatch, so the art is reloaded before the fixed mini player
			// colors are applied.
			miniBackgroundMode = MusicUtils
					.getInstance(this).getMiniBackground();
			switch (miniBackgroundMode)
			{
			case 0:
				loadCurrentArtwork();
				break;

			default:
				break;
			}
			applyMiniPlayerColors();
			break;
		case "show_top_rated":
			sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_INTENT"));
			break;
		case "choose_tab": {
			if (DeviceUtils.hasHoneycomb())
			{
				recreate();
			}
			else
			{
				Intent intent = getIntent();
				finish();
				ActivityLauncher.startActivitySafely(this, intent, R.string.no_app_found);

			}
		}
			break;
		case "show_all_audio":
		case "use_muted_color":
			sendBroadcast(new Intent("player.refresh").putExtra("card", true));
			break;
		case "stop_after_each_song":
			PlaybackHelper.setPreference(
					"stop_after_each_song",
					MusicUtils.getInstance(this).stopAfterEachSong());
			break;
		case "pause_on_scroll":
			sendBroadcast(new Intent("Main1.LIST_CHANGED").putExtra("scroll",
					true));
			break;

		case "letter_placeholder":
			ArtworkManager
					.getInstance(this)
					.setLetterPlaceholder(
							MusicUtils
									.getInstance(this)
									.getLetterPlaceholder());
			break;
		case "single_tap":
		case "double_tap":
		case "top_to_bottom":
		case "bottom_to_top":
			// Only the four cached pager gestures need reloading; the song and album actions are
			// read on use.
			loadActionPrefs();

			break;
		case "pause_on_phone_call":
			PlaybackHelper.setPreference("pause_on_phone_call",
					MusicUtils.getInstance(this).pauseOnPhoneCall());
			break;
		case "use_artist_image_playing_view":
			useArtistImage = MusicUtils.getInstance(this).useArtistImagePlayingView();
			loadCurrentArtwork();
			reloadQueue();
			break;

		case "use_artist_image_lock_screen":
			PlaybackHelper.setPreference("use_artist_image_lock_screen",
					MusicUtils.getInstance(this).useArtistImageLockScreen());
			break;
		case "tint_notification":
			PlaybackHelper.setPreference("tint_notification",
					MusicUtils.getInstance(this).tintNotification());
			break;

		case "resume_after_phone_call":
			PlaybackHelper.setPreference("resume_after_phone_call",
					MusicUtils.getInstance(this).resumeAfterPhoneCall());
			break;
		case "ignore_other_apps":
			PlaybackHelper.setPreference("ignore_other_apps",
					MusicUtils.getInstance(this).ignoreOtherApps());
			break;
		case "blur_album_art_lock_screen":
			PlaybackHelper.setPreference("blur_album_art_lock_screen",
					MusicUtils.getInstance(this).blurAlbumArtLockScreen());
			break;
		case "blur_album_art_widget":
			PlaybackHelper.setPreference("blur_album_art_widget",
					MusicUtils.getInstance(this).blurAlbumArtWidget());
			break;
		case "use_artist_image_widget":
			PlaybackHelper.setPreference("use_artist_image_widget",
					MusicUtils.getInstance(this).useArtistImageWidget());
			break;
		case "show_volume_controls":
			updateVolumeControls();
			break;
		case "show_eq":
			showEqualizer = MusicUtils.getInstance(this)
					.showEqualizer();
			break;

		case "show_sleep_timer":
			showSleepTimer = MusicUtils.getInstance(this)
					.showSleepTimer();
			break;
		case "enable_lockscreen":
			PlaybackHelper.setPreference("enable_lockscreen",
					MusicUtils.getInstance(this).isLockscreenEnabled());
			break;
		case "lock_screen_album_art":
			PlaybackHelper.setPreference("lock_screen_album_art",
					MusicUtils.getInstance(this).showLockScreenAlbumArt());
			break;
		case "pause_on_disconnect":
			PlaybackHelper.setPreference("pause_on_disconnect",
					MusicUtils.getInstance(this).pauseOnDisconnect());
			break;
		case "obey_headset":
			PlaybackHelper.setPreference("obey_headset",
					MusicUtils.getInstance(this).obeyHeadset());
			break;
		case "pause_on_focus_lost":
			PlaybackHelper.setPreference("pause_on_focus_lost",
					MusicUtils.getInstance(this).pauseOnFocusLost());
			break;
		case "high_priority_mode":
			PlaybackHelper.setPreference("high_priority_mode",
					MusicUtils.getInstance(this).getBoolean(
							"high_priority_mode",
							Boolean.valueOf(true)));
			break;
		case "resume_on_connect":
			PlaybackHelper.setPreference("resume_on_connect",
					MusicUtils.getInstance(this).resumeOnConnect());
			break;
		case "pause_on_bluetooth_disconnect":
			PlaybackHelper.setPreference("pause_on_bluetooth_disconnect",
					MusicUtils.getInstance(this).getBoolean(
							"pause_on_bluetooth_disconnect",
							Boolean.valueOf(true)));
			break;

		case "flip_to_pause":
			PlaybackHelper.setPreference("flip_to_pause",
					MusicUtils.getInstance(this).flipToPause());
			break;

		case "shake":
			PlaybackHelper.setPreference("shake",
					MusicUtils.getInstance(this).shakeEnabled());
			break;

		case "support_plugin":
			PlaybackHelper.setPreference("support_plugin",
					MusicUtils.getInstance(this).supportPlugin());
			break;
		case "previous":
			PlaybackHelper.setPreference("previous",
					MusicUtils.getInstance(this).getPreviousAction());
			break;
		case "cross_fade":
			PlaybackHelper.setPreference(key,
					MusicUtils.getInstance(this).crossFade());

			break;
		case "cross_fade_songs":
			PlaybackHelper.setPreference(key,
					MusicUtils.getInstance(this).crossFadeSongs());

			break;

		case "margin_album_art":
			applyAlbumArtMargin();
			break;
		case "album_art_below_toolbar": {

			// Re-running applyBackgroundMode re-applies the art margin and header colors for the
			// new layout.
			albumArtBelowToolbar = MusicUtils.getInstance(this).isAlbumArtBelowToolbar(
					"ellipse");
			applyBackgroundMode();
			break;
		}
		case "play_random": {
			final MusicUtils settings = MusicUtils
					.getInstance(this);
			// play_random reaches the service as true only for premium users.
			PlaybackHelper.setPreference(key,
					settings.isPremium()
							&& settings.getBoolean("play_random", Boolean.valueOf(false)));
		}
			break;
		case "cross_fade_duration": {
			PlaybackHelper.setPreference(key,
					MusicUtils.getInstance(this).getString("cross_fade_duration", "1000"));

		}
			break;

		case "single_press":
			PlaybackHelper.setPreference(key,
					MusicUtils.getInstance(this).getSinglePressAction());

			break;
		case "triple_press":
			PlaybackHelper.setPreference(key,
					MusicUtils.getInstance(this).getTriplePressAction());
			break;

		case "double_press":
			PlaybackHelper.setPreference(key,
					MusicUtils.getInstance(this).getDoublePressAction());
			break;
		case "gapless":
			PlaybackHelper.setPreference(key,
					MusicUtils.getInstance(this).getIntPreference(AppContextHelper.getGaplessKey()));
			break;

		case "show_extra_info":
			updateExtraInfoVisibility();
			updateAudioInfo();
			break;
		case "hide_small_artist":
			sendRefreshBroadcast("refresh_artist");
			break;
		case "hide_short_tracks":
			sendRefreshBroadcast("refresh_track");
			break;
		case "hide_unknown_artist":
			sendRefreshBroadcast("refresh_artist");
			break;
		case "show_empty_genre":
			sendRefreshBroadcast("refresh_genre");
			break;
		case "show_total_tracks":
			PlaybackHelper.setPreference(key,
					MusicUtils.getInstance(this).showTotalTracks());
			break;
		case "service_timeout":
			PlaybackHelper.setPreference(key, MusicUtils.getInstance(this).getServiceTimeout());
			break;
		case "flip_threshold":
			PlaybackHelper.setPreference(key, MusicUtils.getInstance(this).getFlipThreshold());
			break;
		case "headset_connect_volume":
			PlaybackHelper.setPreference(key, MusicUtils.getInstance(this).getHeadsetConnectVolume());
			break;
		case "shake_threshold":
			PlaybackHelper.setPreference(key, MusicUtils.getInstance(this).getShakeThreshold());
			break;
		case "previous_track_button":
			PlaybackHelper.setPreference(key, MusicUtils.getInstance(this).getPreviousTrackButton());
			break;
		case "invert_notification":
			PlaybackHelper.setPreference(key, MusicUtils.getInstance(this).invertNotification());
			break;
		default:
			break;
		}

	}

	private void sendRefreshBroadcast(String action)
	{
		sendBroadcast(new Intent(action));
	}

	/**
	 * Clears the list and the service queue, refreshes progress at once, hides the panel and
	 * resets the drawer header; unlike onQueueEmpty it does not call stop.
	 */
	protected final void clearQueue()
	{

		if (queueAdapter != null)
		{
			queueAdapter.clear();
		}

		PlaybackHelper.clearQueue();

		scheduleProgressUpdate(1);
		hidePanel();
		if (navDrawer != null)
		{
			navDrawer.resetHeader();
		}

		ToastHelper.show(this,
				R.string.queue_cleared_successfully,
				Toast.LENGTH_LONG);
	}

	/**
	 * Runs when the last item is removed or the loaded queue is empty: refreshes progress, hides
	 * the panel, resets the drawer header and stops playback.
	 */
	protected final void onQueueEmpty()
	{
		scheduleProgressUpdate(1);
		hidePanel();
		if (navDrawer != null)
		{
			navDrawer.resetHeader();
		}
		PlaybackHelper.stop();
	}

	private void shareCurrentSong()
	{
		shareTrack(PlaybackHelper.getTrackName(),
				PlaybackHelper.getArtistName(),
				PlaybackHelper.getPath());
	}

	/**
	 * Null or empty lists are ignored; otherwise playback starts from the first track in the given
	 * mode.
	 */
	public static void enqueueSongs(List<TrackItem> tracks, final int mode)
	{
		if (tracks != null && tracks.size() != 0)
		{
			final long[] trackids = TrackIdUtils.toIdArray(tracks);
			PlaybackHelper.playList(trackids,
					mode, 0);
		}
	}

	/**
	 * If trackId is already the current track, this resumes it if paused and expands the panel
	 * without reloading anything; otherwise it plays the list from pos in mode 0.
	 */
	public final void playSongList(final int pos,
			final List<TrackItem> tracks, final long trackId)
	{
		if (tracks == null || tracks.size() == 0)
		{
			return;
		}

		if (PlaybackHelper.getAudioId() == trackId)
		{
			if (PlaybackHelper.isPlaying())
			{
				expandPanel();
			}
			else
			{
				PlaybackHelper.play();
				expandPanel();
			}
		}
		else
		{
			final long[] trackids = TrackIdUtils.toIdArray(tracks);
			if (trackids != null)
			{

				PlaybackHelper.playList(trackids,
						0, pos);
			}
		}

	}

	/**
	 * Same as enqueueSongs but starts from pos, and a null id array is skipped.
	 */
	protected static void enqueueSongsNext(final int pos,
			final List<TrackItem> tracks, int mode)
	{
		if (tracks != null && tracks.size() != 0)
		{
			final long[] trackids = TrackIdUtils.toIdArray(tracks);
			if (trackids != null)
			{
				PlaybackHelper
						.playList(trackids,
								mode, pos);
			}
		}
	}

	/**
	 * Builds the player overflow menu from current state: show or hide lyrics by lyrics
	 * visibility, add or remove favorite by favorite state, and equalizer and sleep timer only
	 * when enabled. Without a service each choice only shows a message.
	 */
	public void showPlayViewPopup(View view)
	{
		PopupMenu popup = new PopupMenu(PlayQueueActivity.this, view);
		if (lyricsScroll.getVisibility() == View.INVISIBLE
				|| lyricsScroll.getVisibility() == View.GONE)
		{
			popup.getMenu().add(0,
					R.string.show_embedded_lyrics, 1,
					R.string.show_embedded_lyrics);
		}
		else
		{
			popup.getMenu().add(0,
					R.string.hide_embedded_lyrics, 1,
					R.string.hide_embedded_lyrics);
		}

		if (!PlaybackHelper.isFavorite())
		{

			popup.getMenu().add(0,
					R.string.menu_add_to_favourite, 1,
					R.string.menu_add_to_favourite);
		}
		else
		{
			popup.getMenu().add(0,
					R.string.menu_remove_from_favourite, 1,
					R.string.menu_remove_from_favourite);
		}
		if (showEqualizer)
		{
			popup.getMenu().add(0, R.string.equalizer, 1,
					R.string.equalizer);
		}
		if (showSleepTimer)
		{
			popup.getMenu().add(0, R.string.sleep_timer, 1,
					R.string.sleep_timer);
		}
		popup.getMenu()
				.add(Menu.NONE, R.string.share, 1, R.string.share);
		popup.getMenu().add(Menu.NONE, R.string.add_to_playlist, 1,
				R.string.add_to_playlist);
		popup.getMenu().add(Menu.NONE, R.string.search_youtube, 1,
				R.string.search_youtube);
		popup.getMenu().add(Menu.NONE, R.string.go_album, 1, R.string.go_album);
		popup.getMenu()
				.add(Menu.NONE, R.string.go_artist, 1, R.string.go_artist);
		popup.getMenu().add(Menu.NONE, R.string.clear_queue, 1, R.string.clear_queue);
		popup.getMenu().add(Menu.NONE, R.string.save_queue, 1, R.string.save_queue);
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (service == null)
				{
					ToastHelper
							.show(PlayQueueActivity.this,
									R.string.no_songs_to_show_options,
									Toast.LENGTH_LONG);
				}
				else
				{
					switch (item.getItemId())
					{
					case R.string.share:
						shareCurrentSong();
						break;
					case R.string.search_youtube:
					{
						final String trackName = PlaybackHelper.getTrackName();
						// An explicit YouTube search intent is tried first; if starting it throws,
						// for instance when the app is missing, a web search for the encoded title
						// is opened instead.
						try
						{
							Intent intent = new Intent(
									Intent.ACTION_SEARCH);
							intent.setPackage("com.google.android.youtube");
							intent.putExtra(
									SearchManager.QUERY,
									trackName);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
						catch (Exception e)
						{
							// Fall back to the browser
							ActivityLauncher
									.startActivitySafely(PlayQueueActivity.this,
											new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("https://www.youtube.com/results?search_query="
															+ Uri.encode(trackName))),
											R.string.no_app_found);
						}
						break;
					}
					case R.string.go_album:
						openAlbum(PlaybackHelper.getAlbumId(),
								PlaybackHelper.getAlbumName(),
								PlaybackHelper.getArtistName());
						break;

					case R.string.go_artist:
						openArtist(PlaybackHelper.getArtistId(),
								PlaybackHelper.getArtistName());
						break;
					case R.string.menu_add_to_favourite:
					case R.string.menu_remove_from_favourite:
						PlaybackHelper.toggleFavorite();
						break;
					case R.string.equalizer:
						ActivityLauncher.openEqualizer(
								PlayQueueActivity.this);
						break;
					case R.string.show_embedded_lyrics:
						loadLyrics();
						break;
					case R.string.hide_embedded_lyrics:
						hideLyrics();
						break;
					case R.string.add_to_playlist:
						PlaylistUtils.addTrackToPlaylist(
								PlayQueueActivity.this,
								PlaybackHelper
										.getAudioId());
						break;
					case R.string.save_queue:
						PlaylistUtils.addToPlaylist(PlayQueueActivity.this, PlaybackHelper.getQueue());
						break;
					case R.string.clear_queue:
						clearQueue();
						break;
					case R.string.sleep_timer:
						showSleepTimer();
						break;
					default:
						break;
					}
				}

				return false;
			}
		});

	}

	/**
	 * Loader 40 reads the current track's lyrics, created once and restarted afterwards; its
	 * callback shows the lyrics pane even when none are found.
	 */
	protected final void loadLyrics()
	{

		if (PlayQueueActivity.this
				.getSupportLoaderManager()
				.getLoader(40) == null)
		{
			PlayQueueActivity.this.getSupportLoaderManager()
					.initLoader(
							40, null,
							new LyricsLoaderCallbacks());
		}
		else
		{
			PlayQueueActivity.this.getSupportLoaderManager()
					.restartLoader(
							40, null,
							new LyricsLoaderCallbacks());

		}
	}

	private void hideLyrics()
	{
		lyricsScroll.setVisibility(View.INVISIBLE);
	}

	public final void showSleepTimer()
	{
		DialogHelper.showDialog(this,
				new SleepTimerDialog(), "Diag");
	}

	/**
	 * Nothing responds until the service is bound.
	 */
	@Override
	public void onClick(final View view)
	{
		if (service == null)
		{
			return;
		}

		switch (view.getId())
		{
		case R.id.btnShuffle:
			PlaybackHelper.toggleShuffle();
			break;
		case R.id.btnPrevious:
			PlaybackHelper.previous();
			break;
		case R.id.mini_btnPlay:
		case R.id.btnPlay:
			PlaybackHelper.playOrPause();
			updatePlayPauseIcons();
			break;
		case R.id.btnNext:
			PlaybackHelper.next();
			break;
		case R.id.btnRepeat:
			PlaybackHelper.cycleRepeatMode();
			break;
		case R.id.img_volume_down:
			int maxVolume = volumeSeekBar.getMax();
			// Volume buttons step by a tenth of the bar's max and clamp at both ends. Example: max
			// 100 and progress 5 give -5, clamped to 0.
			int newPosition = volumeSeekBar.getProgress() - (maxVolume / 10);
			if (newPosition < 0)
			{
				newPosition = 0;
			}
			setVolume(newPosition, maxVolume);
			break;
		case R.id.img_volume_up:
			maxVolume = volumeSeekBar.getMax();
			newPosition = volumeSeekBar.getProgress() + (maxVolume / 10);
			if (newPosition > maxVolume)
			{
				newPosition = maxVolume;
			}
			setVolume(newPosition, maxVolume);
			break;
		case R.id.songimage:
			togglePlaylistPanel();
			break;
		case R.id.drag1:
			expandPanel();
			break;
		case R.id.back_arrow:
			if (slidingLayout.isPanelExpanded())
			{
				slidingLayout.collapsePanel();
			}
			break;
		case R.id.btnPlaylist:
			// Acts as play/pause while collapsed and as queue toggle while expanded
			if (!slidingLayout.isPanelExpanded())
			{
				PlaybackHelper.playOrPause();
				updatePlayPauseIcons();
			}
			else
			{
				togglePlaylistPanel();
			}
			break;
		case R.id.playoption:
			if (slidingLayout.isPanelExpanded())
			{
				showPlayViewPopup(view);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Applies the volume, then moves the bar; this setProgress is not from the user, so
	 * onProgressChanged ignores it.
	 */
	private void setVolume(final int value, final int maxVolume)
	{

		if (MusicUtils.getInstance(this).useSystemVolume())
		{
			setSystemVolume(value, maxVolume);
		}
		else
		{
			PlaybackHelper.setVolume(((float) value)
					/ maxVolume);
		}

		volumeSeekBar.setProgress(value);
	}

	/**
	 * Scales bar progress to the stream's own range and truncates. Example: 50 of 100 on a 15-step
	 * stream gives 7. Flag 0 shows no system volume UI, and errors from setStreamVolume are only
	 * logged.
	 */
	private void setSystemVolume(final int newPosition, int maxVolume)
	{
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		final int systemVolume = (int) ((float) newPosition / maxVolume
				* audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		try
		{
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns current over max for the music stream, or 1.0 when any exception is thrown.
	 */
	private float getSystemVolumeFraction()
	{
		float systemVolumeFraction;
		try
		{
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			systemVolumeFraction = (float) audio
					.getStreamVolume(AudioManager.STREAM_MUSIC) / audio
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		catch (Exception e)
		{
			com.b.a.a_2.a(e);
			systemVolumeFraction = 1.0f;
		}

		return systemVolumeFraction;
	}

	/**
	 * Showing the queue hides the lyrics and tints the playlist button; hiding it resets the
	 * button.
	 */
	private void togglePlaylistPanel()
	{
		if (queueContainer.getVisibility() != View.INVISIBLE
				&& queueContainer.getVisibility() != View.GONE)
		{

			resetPlaylistButton(playlistButton);
			queueContainer.setVisibility(View.INVISIBLE);
		}
		else
		{
			queueContainer.setVisibility(View.VISIBLE);
			lyricsScroll.setVisibility(View.INVISIBLE);

			setTintedIcon(playlistButton, R.drawable.btn_playlist,
					new PorterDuffColorFilter(ThemeManager.getInstance()
							.getAccentColor(), PorterDuff.Mode.MULTIPLY));
		}
	}

	/**
	 * The filter stays on the button until resetPlaylistButton or setIconByTheme clears it.
	 */
	private void setTintedIcon(final ImageButton button, final int icon,
			final PorterDuffColorFilter porterDuffColorFilter)
	{
		final Drawable drawable = ContextCompat.getDrawable(PlayQueueActivity.this,
				icon);

		button.setColorFilter(porterDuffColorFilter);
		button.setImageDrawable(drawable);

	}

	public final void updatePlayPauseIcons()
	{
		if (PlaybackHelper.isPlaying())
		{
			miniPlayButton.setImageResource(R.drawable.btn_pause_light);
			playButton.setImageResource(R.drawable.btn_pause_light);
		}
		else
		{
			miniPlayButton.setImageResource(R.drawable.btn_play_light);
			playButton.setImageResource(R.drawable.btn_play_light);
		}
	}

	private static void resetPlaylistButton(final ImageButton button)
	{
		button.setImageResource(R.drawable.btn_playlist);
		button.clearColorFilter();

	}

	/**
	 * Light themes get the dark icon and dark themes the light one, and any accent filter is
	 * removed.
	 */
	private void setIconByTheme(final ImageButton button, int icon_dark,
			int icon_light)
	{

		if (!isDarkTheme())
		{
			button.setImageResource(icon_dark);
		}
		else
		{
			button.setImageResource(icon_light);
		}

		button.clearColorFilter();
	}

	/**
	 * Back first collapses an expanded or anchored panel and only then leaves; an
	 * IllegalStateException from the default handling finishes the activity instead.
	 */
	@Override
	public void onBackPressed()
	{
		if (slidingLayout != null
				&& (slidingLayout.isPanelExpanded() || slidingLayout
						.isPanelAnchored()))
		{
			slidingLayout.collapsePanel();
		}
		else
		{

			try
			{
				super.onBackPressed();
			}
			catch (IllegalStateException e)
			{
				com.b.a.a_2.a(e);
				this.finish();
			}
		}
	}

	private void scrollToPage(int position)
	{
		if (position >= 0 && position != artworkPager.getCurrentItem())
		{
			// Detach the listener so the programmatic page change does not change the queue position
			artworkPager.removeOnPageChangeListener(PlayQueueActivity.this);
			artworkPager.setCurrentItem(position);
			artworkPager.addOnPageChangeListener(PlayQueueActivity.this);
		}
	}

	/**
	 * Only user changes are saved, so the setRating in RatingLoaderCallbacks does not write the
	 * loaded rating back.
	 */
	@Override
	public void onRatingChanged(RatingBar ratingbar, float rating,
			boolean fromuser)
	{
		if (fromuser)
		{
			PlaybackHelper.setRating(rating);
		}
	}

	/**
	 * On devices whose Build.BRAND matches the checked string, the menu key down is consumed here
	 * and onKeyUp opens the options menu instead.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU
				&& "LGE".equalsIgnoreCase(Build.BRAND))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Before Honeycomb any menu key up opens the options menu; later versions do so only for the
	 * brand checked in onKeyDown.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{

		boolean result = true;
		if (!DeviceUtils.hasHoneycomb())
		{
			if (event.getAction() == KeyEvent.ACTION_UP
					&& keyCode == KeyEvent.KEYCODE_MENU)
			{
				openOptionsMenu();
				return result;
			}

		}
		else
		{
			if (keyCode == KeyEvent.KEYCODE_MENU
					&& "LGE".equalsIgnoreCase(Build.BRAND))
			{
				openOptionsMenu();
				return result;
			}
		}

		result = super.onKeyUp(keyCode, event);
		return result;
	}

	/**
	 * Each slider value change seeks and refreshes track info; nothing happens before the service
	 * binds.
	 */
	@Override
	public final void onValueChanged(final int position)
	{
		if (service == null)
		{
			return;
		}
		seekToPosition(position);

	}

	/**
	 * Seeds the default equalizer presets off the UI thread.
	 */
	public final class PresetLoaderTask extends AsyncTask<Object, Void, Object>
	{

		@Override
		protected final Object doInBackground(Object[] params)
		{
			loadDefaultPresets(EqualizerDb.getInstance(PlayQueueActivity.this));
			return null;
		}

		@Override
		public final void onPostExecute(Object result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * A non-empty result updates the pager and the list, refreshes the count, keeps up to three
	 * pages off screen on each side and scrolls both to the playing position. A null or empty
	 * pager list clears both adapters and runs onQueueEmpty, which stops playback.
	 */
	private final class TrackLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<QueueData>
	{

		@Override
		public final void onLoadFinished(
				final Loader<QueueData> loader,
				final QueueData data)
		{
			if (data.pagerItems != null
					&& !data.pagerItems.isEmpty())
			{

				if (artworkPager.getAdapter() == null)
				{
					artworkPager.setAdapter(
							new ArtPagerAdapter(
									PlayQueueActivity.this,
									data.pagerItems,
									PlayQueueActivity.this));
				}
				else
				{
					((ArtPagerAdapter) artworkPager.getAdapter())
							.setItems(data.pagerItems);
				}
				updateQueueCount();
				artworkPager.setOffscreenPageLimit(3);
				if (queueAdapter != null)
				{
					queueAdapter.setItems(data.queueItems);
				}

				if (PlaybackHelper.getQueuePosition() >= 0 && queueAdapter != null)
				{
					scrollToPage(PlaybackHelper.getQueuePosition());
					queueView.getLayoutManager().scrollToPosition(PlaybackHelper.getQueuePosition());
				}
			}
			else
			{
				if (queueAdapter != null)
				{
					queueAdapter.setItems(new ArrayList<TrackItem>());
				}
				if (artworkPager.getAdapter() != null)
				{
					((ArtPagerAdapter) artworkPager.getAdapter())
							.setItems(new ArrayList<TrackItem>());
				}

				onQueueEmpty();

			}
		}

		@Override
		public final Loader<QueueData> onCreateLoader(
				final int id,
				final Bundle args)
		{
			return new QueueLoader(PlayQueueActivity.this);
		}

		@Override
		public final void onLoaderReset(
				final Loader<QueueData> loader)
		{
		}

	}

	/**
	 * Carries the artwork bitmap into BlurLoader, which also gets blurImage's current drawable; on
	 * success the new drawable is shown and its transition runs over 500 ms, otherwise blurImage
	 * is hidden.
	 */
	private final class ArtworkLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<ArtworkData>
	{

		private Bitmap bitmap;

		ArtworkLoaderCallbacks(Bitmap bitmap)
		{
			this.bitmap = bitmap;
		}

		@Override
		public final void onLoadFinished(
				final Loader<ArtworkData> loader,
				final ArtworkData data)
		{
			if (data != null && data.drawable != null)
			{
				blurImage.setImageDrawable(data.drawable);
				blurImage.setVisibility(View.VISIBLE);
				data.drawable.startTransition(500);
			}
			else
			{
				blurImage.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public final Loader<ArtworkData> onCreateLoader(
				final int id,
				final Bundle args)
		{
			return new BlurLoader(
					PlayQueueActivity.this, blurImage.getDrawable(), bitmap);
		}

		@Override
		public final void onLoaderReset(
				final Loader<ArtworkData> loader)
		{

		}

	}

	/**
	 * Shows the lyrics, or a no-lyrics message for null or empty text, and hides the queue so the
	 * two panes are never shown together.
	 */
	private final class LyricsLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<String>
	{

		@Override
		public final void onLoadFinished(
				final Loader<String> loader,
				final String data)
		{
			if (data != null && !data.isEmpty())
			{
				lyricsView.setText(data);
			}
			else
			{
				lyricsView.setText(getString(R.string.no_embedded_lyrics_found));
			}
			lyricsScroll.setVisibility(View.VISIBLE);
			queueContainer.setVisibility(View.INVISIBLE);
			resetPlaylistButton(playlistButton);
		}

		@Override
		public final Loader<String> onCreateLoader(
				final int id,
				final Bundle args)
		{
			return new LyricsLoader(
					PlayQueueActivity.this);
		}

		@Override
		public final void onLoaderReset(
				final Loader<String> loader)
		{

		}

	}

	/**
	 * A null rating leaves the bar and layout as they were.
	 */
	private final class RatingLoaderCallbacks implements
			LoaderManager.LoaderCallbacks<Float>
	{

		@Override
		public final void onLoadFinished(
				final Loader<Float> loader,
				final Float rating)
		{
			if (rating != null)
			{
				ratingBar.setRating(rating);
				if (ratingLayout.getVisibility() != View.VISIBLE)
				{
					ratingLayout.setVisibility(View.VISIBLE);
				}
			}

		}

		@Override
		public final Loader<Float> onCreateLoader(
				final int id,
				final Bundle args)
		{
			return new RatingLoader(
					PlayQueueActivity.this);
		}

		@Override
		public final void onLoaderReset(
				final Loader<Float> loader)
		{

		}

	}

	public final class DoubleTapListener extends
			GestureDetector.SimpleOnGestureListener
	{
		@Override
		public final boolean onDoubleTap(final MotionEvent e)
		{
			hideLyrics();
			return true;
		}
	}

	/**
	 * Maps service broadcasts to refreshes: queue changes reload the queue, mode changes restyle
	 * shuffle and repeat from extras (default 0), metadata redoes panel state and song info, play
	 * state swaps icons and volume changes move the volume bar.
	 */
	final class MusicBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(final Context ctx, final Intent intent)
		{
			final String action = intent.getAction();
			final long id = intent.getLongExtra("id", -1);
			Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + id);
			Log.d(TAG, "MusicUtilsBroadCastReceiver.onReceive action=" + intent.getAction());
			if ("MusicService.QUEUE_CHANGED".equals(action))
			{
				reloadQueue();
			}
			else if ("MusicService.MODE_CHANGED".equals(action))
			{
				int repeatMode = intent.getIntExtra("repeat_mode", 0);
				int shuffleMode = intent.getIntExtra("shuffle_mode", 0);
				applyShuffleMode(shuffleMode);
				applyRepeatMode(repeatMode);
			}
			else if ("MusicService.META_CHANGED".equals(action))
			{
				updatePanelState();
				updateSongInfo();
			}
			else if ("MusicService.PLAYSTATE_CHANGED".equals(action))
			{
				updatePlayPauseIcons();
			}
			else if ("volume_change".equals(action))
			{
				updateVolumeSlider();
			}

		}

	}

	/**
	 * Runs the progress loop: each REFRESH calls refreshProgress and schedules the next REFRESH
	 * after the delay it returns. The weak reference lets a destroyed activity be collected even
	 * while a message is queued, and the loop then stops because no further REFRESH is sent.
	 */
	private static final class PlayQueueHandler
			extends
			Handler
	{
		private static final int REFRESH = 1;

		private final WeakReference<PlayQueueActivity> activityRef;

		public PlayQueueHandler(PlayQueueActivity activity)
		{
			activityRef = new WeakReference<PlayQueueActivity>(
					activity);
		}

		@Override
		public final void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
			case REFRESH:
				if (activityRef.get() != null)
				{
					activityRef
							.get()
							.scheduleProgressUpdate(
									activityRef.get()
											.refreshProgress());
				}
				break;

			default:
				break;
			}
		}
	}

}

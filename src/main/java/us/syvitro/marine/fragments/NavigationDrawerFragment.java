/*
 * Drives the navigation drawer. onCreateView finds the list and header views and forwards taps to
 * the host activity. setUp must come after that, because it uses list; it fills the entries and
 * binds the drawer to an ActionBarDrawerToggle. The header has two looks: artwork cropped to fill
 * it on a clear background, or the app icon centred on the primary theme colour, which
 * setHeaderInfo and resetHeader use. refreshDrawer tells the two apart by scale type and recolours
 * only the icon look. The header methods return early until the views exist.
 */
package us.syvitro.marine.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.activities.BaseMusicServiceActivity;
import us.syvitro.utils.DimensionUtils;
import us.syvitro.utils.ThemeManager;

/**
 * The navigation drawer: the header with the playing track, and the entries, each an icon and a
 * title. Entries are numbered from 1 for NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the host activity to receive drawer taps.
     */
    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position);
    }

    /**
     * Set only by setUp, so it is null before that.
     */
    public BaseAdapter drawerAdapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle toggle;
    private ListView list;
    private ImageView headerArt;
    private TextView headerTrack;
    private TextView headerArtist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        list = (ListView) view.findViewById(R.id.drawer_list);
        headerArt = (ImageView) view.findViewById(R.id.drawer_art);
        headerTrack = (TextView) view.findViewById(R.id.drawer_track);
        headerArtist = (TextView) view.findViewById(R.id.drawer_artist);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The drawer closes before the host reacts to the tap.
                closeDrawer();
                Activity activity = getActivity();
                // A host that does not implement the callbacks only gets the drawer closed.
                if (activity instanceof NavigationDrawerCallbacks) {
                    ((NavigationDrawerCallbacks) activity).onDrawerItemSelected(position + 1);
                }
            }
        });
        // Lets onOptionsItemSelected reach this fragment, so the toggle can handle the home
        // button.
        setHasOptionsMenu(true);
        return view;
    }

    /** Fills the entries and ties the drawer to the action bar's toggle. */
    public void setUp(DrawerLayout drawer, final int[] icons, final String[] titles) {
        drawerLayout = drawer;
        // Icons are 24 dp, and the same size is used as the gap between icon and text.
        final int iconSize = (int) DimensionUtils.dpToPx(getActivity(), 24);
        drawerAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // icons and titles share positions, so icons needs at least as many entries as
                // titles. mutate gives this row its own drawable state before its bounds are set.
                Drawable icon = ContextCompat.getDrawable(getActivity(), icons[position]).mutate();
                icon.setBounds(0, 0, iconSize, iconSize);
                view.setCompoundDrawables(icon, null, null, null);
                view.setCompoundDrawablePadding(iconSize);
                return view;
            }
        };
        list.setAdapter(drawerAdapter);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The app name serves as both the open and the close description.
        toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        // Matches the toggle's icon to the drawer's current open or closed state.
        toggle.syncState();
        // Starts with the header shown when nothing is playing.
        resetHeader();
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has supplied the layout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button, and other items fall through to the default
        // handling.
        return (toggle != null && toggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    public void setHeaderArtwork(Bitmap bitmap, String artKey, String track, String artist,
            boolean useArtistImage) {
        // The text views are found together with headerArt, so this one check covers all three.
        if (headerArt == null) {
            return;
        }
        headerArt.setImageBitmap(bitmap);
        // The app icon before it was centred on the theme colour: the art fills the header.
        headerArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Clears the theme colour that showAppIcon may have left behind the image.
        headerArt.setBackgroundColor(Color.TRANSPARENT);
        headerTrack.setText(track);
        headerArtist.setText(artist);
    }

    /** The track without a picture: the app icon on the theme colour. */
    public void setHeaderInfo(String artKey, String track, String artist) {
        if (headerArt == null) {
            return;
        }
        showAppIcon();
        headerTrack.setText(track);
        headerArtist.setText(artist);
    }

    /** Nothing plays: the app icon and name. */
    public void resetHeader() {
        if (headerArt == null) {
            return;
        }
        showAppIcon();
        headerTrack.setText(R.string.app_name);
        headerArtist.setText("");
    }

    private void showAppIcon() {
        Activity activity = getActivity();
        // Hosts based on BaseMusicServiceActivity pick their own icon, and any other host gets the
        // default launcher icon.
        headerArt.setImageResource(activity instanceof BaseMusicServiceActivity
                ? ((BaseMusicServiceActivity) activity).getAppIconResource()
                : R.drawable.ic_launcher_music_player);
        // CENTER_INSIDE marks the icon look, and refreshDrawer relies on it.
        headerArt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        headerArt.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
    }

    /** Recolours the header with the theme colour. */
    public void refreshDrawer() {
        // Artwork uses CENTER_CROP and keeps its clear background, and an empty image is skipped.
        if (headerArt != null && headerArt.getDrawable() != null
                && headerArt.getScaleType() == ImageView.ScaleType.CENTER_INSIDE) {
            headerArt.setBackgroundColor(ThemeManager.getInstance().getPrimaryColor());
        }
    }
}

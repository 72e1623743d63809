/*
 * Launches the main screen, taps play all in its menu, and checks that the service holds a queue
 * of more than one track whose current title and artist the mini player shows.
 */
package us.syvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.activities.MainActivity;

/** The start: MainActivity opens on the sample library, and play all fills the player panel. */
public class StartTest extends AppTest {

    @Test
    public void mainScreenPlaysAll() {
        MainActivity main = launch(MainActivity.class);
        assertTrue(shadowOf(main).clickMenuItem(R.id.playall));
        idle();
        long[] queue = service.getQueue();
        assertTrue(queue.length > 1);
        assertEquals(service.getTrackName(),
                ((TextView) main.findViewById(R.id.mini_songTitle)).getText().toString());
        assertEquals(service.getArtistName(),
                ((TextView) main.findViewById(R.id.mini_curr_artist)).getText().toString());
    }
}

/*
 * Checks two MediaUtils helpers on a small library loaded into the test host: grouping songs into
 * folder playlists, and formatting millisecond durations as clock strings.
 */
package com.brisavex.neonplayer;

import static org.junit.Assert.assertEquals;

import com.brisavex.neonplayer.utils.MediaUtils;
import com.brisavex.neonplayer.utils.PlaylistData;

import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    @Test
    public void musicFoldersGroupSongsByParentFolder() throws Exception {
        AppHost.start(new StringReader("/a/x/1.mp3\tOne\tAnn\tP\tRock\t1000\t1\n"
                + "/b/x/2.mp3\tTwo\tAnn\tQ\tRock\t1000\t1\n"
                + "/a/x/3.mp3\tThree\tAnn\tQ\tRock\t1000\t1\n"
                + "/b/4.mp3\tFour\tAnn\tP\tRock\t1000\t1\n"));
        StringBuilder folders = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so "/a/x", "/b" and "/b/x" come out in that order
        // and the joined string is stable.
        for (Map.Entry<String, PlaylistData> e
                : new TreeMap<>(MediaUtils.getMusicFolders(RuntimeEnvironment.getApplication())).entrySet()) {
            PlaylistData f = e.getValue();
            folders.append(e.getKey()).append('=').append(f.playlistId).append(' ').append(f.playlistName)
                    .append(' ').append(f.count).append(' ').append(f.albumIds).append(';');
        }
        // Folders are immediate parent directories, named by their last segment: /a/x holds songs
        // 1 and 3, whose albums P and Q carry ids 1 and 2.
        assertEquals("/a/x=/a/x x 2 [\"1\",\"2\"];/b=/b b 1 [\"1\"];/b/x=/b/x x 1 [\"2\"];", folders.toString());
    }

    @Test
    public void durationsUnderAndOverAnHour() {
        assertEquals("0:05", MediaUtils.formatDuration(5000));
        // 205999 ms is 205 whole seconds, so the fraction is dropped rather than rounded up to
        // 3:26.
        assertEquals("3:25", MediaUtils.formatDuration(205999));
        assertEquals("59:59", MediaUtils.formatDuration(3599000));
        // From one hour on, an hour field appears and minutes get two digits; 7384 s is 2 h 3 min
        // 4 s.
        assertEquals("1:00:00", MediaUtils.formatDuration(3600000));
        assertEquals("2:03:04", MediaUtils.formatDuration(7384000));
    }
}

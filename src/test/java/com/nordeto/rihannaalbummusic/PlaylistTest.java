package com.nordeto.rihannaalbummusic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistTest {
    /** A CANCEL that reaches an expander mid-build must win: the service then reports CANCELLED_EXPANDING. */
    @Test
    public void cancelledExpanderStaysCancelledAndBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        String[] one = {"x"};
        assertNull(expander.addTracks(one, one, one, one).build());
        assertTrue(expander.isCancelled());
    }
}

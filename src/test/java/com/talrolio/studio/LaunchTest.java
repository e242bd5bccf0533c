/*
 * Launches the app on the sample library and checks the home screen's texts once the library cache
 * has been filled.
 */
package com.talrolio.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before public void setUp() throws Exception { Phone.reset(); }

    @Test public void splashOpensMainWithHomeFilledFromTheLibrary() throws Exception {
        Phone.sample();
        MainActivity main = Phone.launch();
        // The texts are read only after the cache holds the five sample songs that the home screen
        // is built from.
        Phone.until(() -> SongRepository.CACHE.size() == 5);
        List<String> home = Phone.texts(main.getWindow().getDecorView());
        // Passing the texts as the message prints everything found when an assertion fails.
        assertTrue(home.toString(), home.contains("SWAR STUDIO"));
        assertTrue(home.toString(), home.contains("Recently added"));
        // The newest song heads Recently added; the hero shows the first song in library order.
        assertTrue(home.toString(), home.indexOf("Short Jingle") > home.indexOf("Recently added"));
        assertEquals("Evening Raga", SongRepository.CACHE.get(0).title);
        assertTrue(home.contains("Evening Raga"));
    }
}

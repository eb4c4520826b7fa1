/*
 * Checks that HoroscopeManager switches signs exactly on the boundary days, after init loads its
 * data from the application context and before getHoroscope is asked for a month and a day.
 */
package com.cydelor.challenge.util;

import static org.junit.Assert.assertEquals;

import com.cydelor.testing.TestBackend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The horoscope shown for a birthday comes from assets/horoscope.json and sc_horoscope. */
@RunWith(RobolectricTestRunner.class)
public class HoroscopeManagerTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void signChangesOnTheBoundaryDay() {
        HoroscopeManager manager = HoroscopeManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // Arguments are month then day: March 20 still gives Pisces and March 21 gives Aries,
        // while January 19 and 20 split Capricorn and Aquarius.
        assertEquals("Pisces", manager.getHoroscope(3, 20));
        assertEquals("Aries", manager.getHoroscope(3, 21));
        assertEquals("Capricorn", manager.getHoroscope(1, 19));
        assertEquals("Aquarius", manager.getHoroscope(1, 20));
    }
}

/*
 * Checks under Robolectric that the hand-assigned IDs in R resolve to the expected string, color,
 * drawable, mipmap and XML resources, so an ID pointing at the wrong resource fails here.
 */
package com.obnevia.devicetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void handWrittenIdsResolve() {
        Context objContext = RuntimeEnvironment.getApplication();
        assertEquals("obneVia", objContext.getString(R.string.app_name));
        assertEquals("obneVia Zahlung", objContext.getString(R.string.hce_aid_group));
        // getColor returns a packed ARGB int, so the expected literal has to include the alpha
        // byte.
        assertEquals(0xFF1F7A72, objContext.getColor(R.color.obnevia_teal));
        assertNotNull(objContext.getDrawable(R.drawable.ticket_vip));
        assertNotNull(objContext.getDrawable(R.mipmap.ic_launcher_round));
        assertNotNull(objContext.getResources().getXml(R.xml.obnevia_hce_service));
    }
}

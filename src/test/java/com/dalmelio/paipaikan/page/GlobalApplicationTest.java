/*
 * Checks that the application Robolectric builds from the manifest takes its server address from
 * server_url1, has a location manager on bMapManager and has 上海 as its city.
 */
package com.dalmelio.paipaikan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalApplicationTest {

	@Test
	public void applicationComesUpFromTheManifest() {
		GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
		assertEquals(app.getString(R.string.server_url1), app.serverUrl);
		assertNotNull(app.bMapManager.getLocationManager());
		assertEquals("上海", app.cityName);
	}
}

/*
 * Checks the ApplicationInfomation singleton against the app lists it parses. It is reached
 * through access() and outlives single tests, so setUp reloads the shipped list, calls cloneList
 * and clears the region every time. Each call to processXmlFile here is followed by cloneList
 * before the list is read again. The tests cover refused files, hiding by model, ranking by region
 * and the count of apps tagged new.
 */
package jp.selvedex.mbg.appradio.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The compatible-apps list: parsing (the shipped file, bad files), per-model visibility, region ranks and the new-app count. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationInfomationTest {

	private Context context;
	private ApplicationInfomation info;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		info = ApplicationInfomation.access();
		// A null stream makes processXmlFile read the shipped file, which holds three entries.
		// True means it parsed.
		assertTrue(info.processXmlFile(context, null, null));
		info.cloneList();
		info.setRegion("");
	}

	@Test
	public void shippedListIsParsed() {
		assertEquals(3, info.loadAppList().size());
		assertEquals(1, info.getmAppListMode());
		assertEquals("Navigation", info.getCategoryByCategoryId("1"));
		assertEquals("carnavi.png", info.findFileNameByAppPGName("com.example.carnavi"));
		assertEquals("Car Navi", info.get3rdAppDefaultName("com.example.carnavi"));
		assertEquals("com.example.other", info.get3rdAppDefaultName("com.example.other"));
	}

	@Test
	public void badFileIsRefusedAndTheListKept() {
		// Each file fails for a different reason: truncated XML, an app without a package, an
		// invalidModel that is not hex, and a root element other than applist.
		String[] bad = {
				"<applist><app package=\"a.b\"",
				"<applist><app name=\"no package\"/></applist>",
				"<applist><app package=\"a.b\" invalidModel=\"0xZZ\"/></applist>",
				"<apps><app package=\"a.b\"/></apps>"};
		for (String xml : bad) {
			assertFalse(xml, info.processXmlFile(context, stream(xml), null));
			// After a refused file, cloneList must still give the three shipped entries, so a
			// failed parse never replaces the list.
			info.cloneList();
			assertEquals(3, info.loadAppList().size());
		}
	}

	@Test
	public void entriesAreHiddenOnlyForTheirInvalidModels() {
		// With a null package, the entry is found by name. Model 0x2003 hides Photos and Weather
		// but not Other, and 0x2002 hides neither.
		assertFalse(info.isNeedShow("Photos", null, 0x2003));
		assertTrue(info.isNeedShow("Photos", null, 0x2002));
		assertFalse(info.isNeedShow("Weather", "com.example.weather", 0x2003));
		assertTrue(info.isNeedShow("Weather", "com.example.weather", 0x2002));
		assertTrue(info.isNeedShow("Other", "com.example.other", 0x2003));
		assertTrue(info.loadAppList().get(2).hasModel(0x2003));
	}

	@Test
	public void regionDecidesRanksAndTheNewAppCount() {
		info.setRegion("JP");
		// With region JP, the names come back in rank order whatever order they went in: Maps,
		// Photos, Car Navi, Weather, then Other.
		assertEquals(Arrays.asList("Maps", "Photos", "Car Navi", "Weather", "Other"),
				info.sortListByLocalitemSubAppAndCompatible(
						new ArrayList<CharSequence>(Arrays.asList("Other", "Weather", "Photos", "Car Navi", "Maps"))));
		// -1 means Web Radio has no rank in JP; with region US it has rank 6.
		assertEquals(-1, info.getAppNum("Web Radio", "com.example.radio"));
		// The count of entries tagged new depends on the region: two in JP and one in US.
		assertEquals(2, info.getAppsCount(context));

		info.setRegion("US");
		assertEquals(6, info.getAppNum("Web Radio", "com.example.radio"));
		assertEquals(1, info.getAppsCount(context));
		// Clearing the new tag of Car Navi drops the US count to 0. The count stays 0 after the
		// list is parsed again, so the cleared tag outlives a reload.
		info.clearNewTag("com.example.carnavi");
		assertEquals(0, info.getAppsCount(context));
		assertTrue(info.processXmlFile(context, null, null));
		info.cloneList();
		assertEquals(0, info.getAppsCount(context));
	}

	private static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes());
	}
}

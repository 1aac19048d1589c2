/*
 * Checks the edges of OpeningMessage's morning greeting without changing the system clock. It
 * moves the default time zone so that the current instant reads as a chosen local hour and minute,
 * starts the screen, and reads the text it shows. The zone is saved when the test object is built
 * and restored after each test, so later tests see the original zone.
 */
package jp.selvedex.mbg.appradio.AppRadioLauncher.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import jp.selvedex.mbg.appradio.host.Host;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpeningMessageTest {

	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	@Test
	public void theMorningGreetingRunsFromSixToNineOClockInclusive() throws Exception {
		String morning = Host.app().getString(R.string.STR_01_01_03_ID_01);
		String other = Host.app().getString(R.string.STR_01_01_03_ID_02);
		// One minute on each side of each edge: 5:59 and 9:01 fall outside the morning, while 6:00
		// and 9:00 fall inside.
		assertEquals(other, greetingAt(5, 59));
		assertEquals(morning, greetingAt(6, 0));
		assertEquals(morning, greetingAt(9, 0));
		assertEquals(other, greetingAt(9, 1));
		assertEquals(other, greetingAt(18, 30));
	}

	/** The greeting shown when the phone's clock reads hour:minute (its time zone set so). */
	private static String greetingAt(int hour, int minute) throws InterruptedException {
		// Waits out the last seconds of a minute so that the minute does not roll over between
		// working out the offset and the screen reading the time.
		while (LocalTime.now(ZoneOffset.UTC).getSecond() > 50)
			Thread.sleep(500);
		LocalTime utc = LocalTime.now(ZoneOffset.UTC);
		// The offset in minutes from UTC to the wanted time is wrapped into 0..1439 and then into
		// -719..720. Example: wanted 6:00 at 20:30 UTC gives 360 - 1230 = -870, floorMod gives
		// 570, which is not above 720, so the zone is GMT+09:30.
		int offset = Math.floorMod(hour * 60 + minute - utc.getHour() * 60 - utc.getMinute(), 24 * 60);
		if (offset > 12 * 60)
			offset -= 24 * 60;
		// The zone ID is built as GMT+hh:mm or GMT-hh:mm from the absolute offset, with two digits
		// each.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
		OpeningMessage screen = (OpeningMessage) Host.start(new Intent(Host.app(), OpeningMessage.class));
		return ((TextView) screen.findViewById(R.id.openingMessage)).getText().toString();
	}
}

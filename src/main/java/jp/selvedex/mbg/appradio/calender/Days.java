package jp.selvedex.mbg.appradio.calender;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import jp.selvedex.mbg.appradio.AppRadioLauncher.app.AppRadiaoLauncherApp;
import jp.selvedex.mbg.appradio.AppRadioLauncher.app.BaseActivity;
import jp.selvedex.mbg.appradio.AppRadioLauncher.common.SDKStateManager;
import jp.selvedex.mbg.appradio.AppRadioLauncher.debug.App_Debug_MainMenu;
import jp.selvedex.mbg.appradio.AppRadioLauncher.screen.GateWayConnect;
import jp.selvedex.mbgdop.appradio.AppRadioLauncher.R;

/**
 * The calendar: one month as a grid of weeks (starting on the locale's first weekday), today
 * marked, days with events of the phone's calendars marked; a tapped day lists its events.
 */
public class Days extends BaseActivity {
	private AppRadiaoLauncherApp app;
	/** The first day of the month shown. */
	private Calendar mMonth;
	/** The grid's cells: the day of the month, 0 for the blanks before the 1st and after the last day. */
	private int[] mCells = new int[0];
	/** The events of each day of the month shown, "HH:mm title" (index = day). */
	private ArrayList<ArrayList<String>> mEvents = new ArrayList<ArrayList<String>>();
	private int mSelectedDay = 0;

	private TextView mTitle;
	private TextView mEventText;
	private DaysAdapter mAdapter = new DaysAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppRadiaoLauncherApp) getApplicationContext();
		app.add(this);
		setContentView(R.layout.days);
		setTitle(R.string.STR_01_01_01_ID_04);

		mMonth = Calendar.getInstance();
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		mMonth.set(Calendar.HOUR_OF_DAY, 0);
		mMonth.set(Calendar.MINUTE, 0);
		mMonth.set(Calendar.SECOND, 0);
		mMonth.set(Calendar.MILLISECOND, 0);

		// Weekday names, starting on the locale's first day of the week.
		LinearLayout week = (LinearLayout) findViewById(R.id.days_week);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			TextView name = new TextView(this);
			name.setGravity(Gravity.CENTER);
			name.setText(names[(mMonth.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
			week.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		mTitle = (TextView) findViewById(R.id.days_title);
		mEventText = (TextView) findViewById(R.id.days_events);
		GridView grid = (GridView) findViewById(R.id.days_grid);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mCells[position] != 0) {
					selectDay(mCells[position]);
				}
			}
		});
		findViewById(R.id.days_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonth(-1);
			}
		});
		findViewById(R.id.days_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonth(1);
			}
		});
		showMonth(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Same gateway check as the other built-in screens.
		if (!getApplicationContext().getResources().getBoolean(R.bool.isForThirdParty) &&
				!App_Debug_MainMenu.isToLauncherHome() &&
				SDKStateManager.getConnectedMode() == 0 && !SDKStateManager.pIsAdvancedAppMode()) {
			Intent intent = new Intent();
			intent.setClass(this, GateWayConnect.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	/** Moves the month shown by the given number of months and fills the grid and its events. */
	private void showMonth(int months) {
		mMonth.add(Calendar.MONTH, months);
		int blanks = (mMonth.get(Calendar.DAY_OF_WEEK) - mMonth.getFirstDayOfWeek() + 7) % 7;
		int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Whole weeks: the blanks, the days, then blanks up to the end of the last week.
		mCells = new int[(blanks + days + 6) / 7 * 7];
		for (int day = 1; day <= days; day++) {
			mCells[blanks + day - 1] = day;
		}
		mTitle.setText(DateFormat.format("MMMM yyyy", mMonth));
		loadEvents(days);
		mSelectedDay = 0;
		mEventText.setText("");
		mAdapter.notifyDataSetChanged();
	}

	/** Reads the month's event instances; an all-day event counts on its UTC date. */
	private void loadEvents(int days) {
		mEvents.clear();
		for (int day = 0; day <= days; day++) {
			mEvents.add(new ArrayList<String>());
		}
		Calendar end = (Calendar) mMonth.clone();
		end.add(Calendar.MONTH, 1);
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
		ContentUris.appendId(builder, mMonth.getTimeInMillis());
		ContentUris.appendId(builder, end.getTimeInMillis());
		Cursor cursor = getContentResolver().query(builder.build(), new String[] { CalendarContract.Instances.BEGIN,
				CalendarContract.Instances.TITLE, CalendarContract.Instances.ALL_DAY }, null, null,
				CalendarContract.Instances.BEGIN);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				boolean allDay = cursor.getInt(2) != 0;
				Calendar begin = allDay ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
				begin.setTimeInMillis(cursor.getLong(0));
				if (begin.get(Calendar.YEAR) == mMonth.get(Calendar.YEAR) && begin.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH)) {
					String time = allDay ? "" : DateFormat.format("HH:mm ", begin).toString();
					mEvents.get(begin.get(Calendar.DAY_OF_MONTH)).add(time + cursor.getString(1));
				}
			}
		} finally {
			cursor.close();
		}
	}

	private void selectDay(int day) {
		mSelectedDay = day;
		mEventText.setText(TextUtils.join("\n", mEvents.get(day)));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onDestroy() {
		app.remove(this);
		super.onDestroy();
	}

	class DaysAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mCells.length;
		}

		/** The day of the month of the cell, 0 for a blank. */
		@Override
		public Object getItem(int position) {
			return mCells[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return mCells[position] != 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView cell = (TextView) convertView;
			if (cell == null) {
				cell = new TextView(Days.this);
				cell.setGravity(Gravity.CENTER);
				cell.setMinHeight((int) (48 * getResources().getDisplayMetrics().density));
			}
			int day = mCells[position];
			if (day == 0) {
				cell.setText("");
			} else {
				// A dot under the number marks a day with events.
				cell.setText(mEvents.get(day).isEmpty() ? String.valueOf(day) : day + "\n\u2022");
			}
			Calendar today = Calendar.getInstance();
			boolean isToday = day != 0 && today.get(Calendar.YEAR) == mMonth.get(Calendar.YEAR)
					&& today.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) == day;
			cell.setTypeface(null, isToday ? Typeface.BOLD : Typeface.NORMAL);
			cell.setTextColor(isToday ? Color.rgb(0xC6, 0x28, 0x28) : Color.BLACK);
			cell.setBackgroundColor(day != 0 && day == mSelectedDay ? Color.LTGRAY : Color.TRANSPARENT);
			return cell;
		}
	}
}

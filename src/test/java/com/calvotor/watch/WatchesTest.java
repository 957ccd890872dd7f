package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.calvotor.model.BindDeviceModel;
import com.calvotor.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Watches: list and switch, add by QR or IMEI, activation code, relation and bind, requests, profile. */
@RunWith(RobolectricTestRunner.class)
public class WatchesTest {
	private static final String PW = "Secret123";
	private final Host host = new Host();

	@Test
	public void watchListShowsBoundWatchesAndTappingOneFocusesIt() {
		String phone = StandInServer.newUser(PW);
		String first = StandInServer.newWatch(StandInServer.newImei(), "AC1234", "Anna", phone);
		String second = StandInServer.newWatch(StandInServer.newImei(), "AC1234", "Ben", phone);
		MainActivity main = host.login(phone, PW);
		assertTrue(host.waitUntil(() -> app().getDeviceModel() != null && !app().getDeviceModel().deviceId.isEmpty(), 10000));
		String other = app().getDeviceModel().deviceId.equals(first) ? second : first;
		main.findViewById(R.id.change_dev_layout).performClick();
		DeviceListActivity list = host.next(DeviceListActivity.class);
		ListView rows = list.findViewById(R.id.listView);
		assertTrue(host.waitUntil(() -> rows.getCount() == 2, 10000));
		shadowOf(rows).populateItems();
		int row = ((BindDeviceModel) rows.getItemAtPosition(0)).deviceId.equals(other) ? 0 : 1;
		assertEquals(View.INVISIBLE, rows.getChildAt(row).findViewById(R.id.iv_type).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(1 - row).findViewById(R.id.iv_type).getVisibility());
		shadowOf(rows).performItemClick(row);
		assertTrue(host.waitUntil(() -> other.equals(app().getDeviceModel().deviceId), 10000));
		assertEquals(other, SPUtil.getFocusDev(host.app, SPUtil.getUserId(host.app)));
		assertEquals(View.VISIBLE, rows.getChildAt(row).findViewById(R.id.iv_type).getVisibility());
	}

	private static SWApplication app() {
		return SWApplication.getInstance();
	}
}

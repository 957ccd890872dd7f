package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.calvotor.model.AllMessageModel;
import com.calvotor.widget.RefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Family and one-to-one chat, chat settings, full-size images and watch photos. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private final Host host = new Host();
	private String imei;

	@Test
	public void sendTextInFamilyChat() {
		ChatActivity chat = openFamilyChat();
		((EditText) chat.findViewById(R.id.et_input)).setText("Hello kid");
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(host.waitUntil(() -> last(chat) != null && status(last(chat)) == 1, 10000));
		assertEquals("Hello kid", last(chat).getContent());
	}

	private ChatActivity openFamilyChat() {
		String phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		StandInServer.newWatch(imei, "123456", "Kid", phone);
		MainActivity main = host.login(phone, "Secret123");
		main.findViewById(R.id.tab_contacts_radio).performClick();
		ListView contacts = main.findViewById(R.id.listview_contacts);
		assertTrue(host.waitUntil(() -> contacts.getCount() > 0, 10000));
		contacts.performItemClick(null, 0, 0);
		return host.next(ChatActivity.class);
	}

	private static AllMessageModel last(ChatActivity chat) {
		RefreshListView list = chat.findViewById(R.id.listview);
		int n = list.getAdapter().getCount();
		return n == 0 ? null : (AllMessageModel) list.getAdapter().getItem(n - 1);
	}

	private static int status(AllMessageModel m) {
		return ((Number) m.getValueInAttr("chatMsgStatus", -1)).intValue();
	}
}

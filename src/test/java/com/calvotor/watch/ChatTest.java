package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotor.adapter.ChatMsgViewAdapter;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.ServerConfig;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.ContactsModel;
import com.calvotor.photoview.PhotoView;
import com.calvotor.util.FileUtil;
import com.calvotor.util.ReplaceImageByCrop;
import com.calvotor.widget.RefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Family and one-to-one chat, chat settings, full-size images and watch photos. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private final Host host = new Host();
	/**
	 * These fields are set by newFamily before each test: the user's phone, the watch's IMEI and
	 * the watch id the server returned.
	 */
	private String phone;
	private String imei;
	private String watchId;

	@Test
	public void sendTextOfAtMost64Characters() {
		ChatActivity chat = openFamilyChat();
		((EditText) chat.findViewById(R.id.et_input)).setText("x".repeat(70));
		chat.findViewById(R.id.btn_send).performClick();
		// chatMsgStatus 1 marks a completed send in these tests and 2 a failed one (see
		// failedSendIsResent). The wait ends only once the row has been updated to 1.
		assertTrue(host.waitUntil(() -> last(chat) != null && status(last(chat)) == 1, 10000));
		// The 70-character input must arrive cut to its first 64 characters.
		assertEquals("x".repeat(64), last(chat).getContent());
		// Ids starting with "send" are read here as not yet replaced by a server id.
		assertFalse(last(chat).getMessageId().startsWith("send"));
	}

	@Test
	public void oneToOneChatWithTheWatch() {
		// Row 1 of the contacts tab is the watch itself. On its device screen, layout_three opens
		// the one-to-one chat.
		tapContact(1);
		host.next(DeviceInfoActivity.class).findViewById(R.id.layout_three).performClick();
		ChatActivity chat = host.next(ChatActivity.class);
		((EditText) chat.findViewById(R.id.et_input)).setText("Just us");
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(host.waitUntil(() -> last(chat) != null && status(last(chat)) == 1, 10000));
		// A one-to-one message carries the watch id as its group, while family messages use "G"
		// plus the watch id.
		assertEquals(watchId, last(chat).getGroup());
		// The reply is posted with group set to the watch id, so it must land in this conversation
		// and not in the family chat.
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "group", watchId, "m", "Only you");
		assertTrue(host.waitUntil(() -> "Only you".equals(last(chat).getContent()), 10000));
	}

	@Test
	@Config(shadows = Microphone.class)
	public void holdToTalkSendsVoice() throws Exception {
		// Mounted external storage with free blocks registered for its directory, plus the audio
		// permission, so recording can start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ChatActivity chat = openFamilyChat();
		// btn_talk switches the input bar to hold-to-talk. Pump lets the layout change before the
		// record view is looked up.
		chat.findViewById(R.id.btn_talk).performClick();
		host.pump();
		View talk = chat.findViewById(R.id.tv_record);
		touch(talk, MotionEvent.ACTION_DOWN);
		// A real hold of just over one second between press and release, so the recording is not a
		// bare tap.
		Thread.sleep(1100);
		touch(talk, MotionEvent.ACTION_UP);
		assertTrue(host.waitUntil(() -> last(chat) != null && status(last(chat)) == 1, 10000));
		assertEquals("audio", last(chat).getContentType());
		assertFalse(last(chat).getMessageId().startsWith("send"));
	}

	@Test
	public void sendPhotoFromCamera() throws Exception {
		ChatActivity chat = openFamilyChat();
		chat.findViewById(R.id.btn_pic).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Plays the camera by writing a 40x30 PNG where the capture was asked to go, before the
		// result is delivered.
		try (OutputStream out = new FileOutputStream(ReplaceImageByCrop.in_uri.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Answers the activity the chat started with RESULT_OK and no data intent. The app then
		// reads the file itself.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertTrue(host.waitUntil(() -> last(chat) != null && status(last(chat)) == 1, 10000));
		assertEquals("image", last(chat).getContentType());
		// The width in attr follows the bitmap written above, 40. The src returned by the server
		// must contain /files/.
		assertEquals(40, last(chat).getValueInAttr("w", 0));
		assertTrue(((String) last(chat).getValueInAttr("src", "")).contains("/files/"));
	}

	@Test
	public void messageFromTheWatchArrives() {
		ChatActivity chat = openFamilyChat();
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Hi mom");
		assertTrue(host.waitUntil(() -> last(chat) != null && "Hi mom".equals(last(chat).getContent()), 10000));
		// A watch message's sender id is the watch id.
		assertEquals(watchId, last(chat).getSendId());
	}

	@Test
	public void pullDownLoadsEarlierHistory() {
		// Posts 25 watch messages, m1 to m25, each with its own sendmsgId in attr.
		for (int i = 1; i <= 25; i++) {
			StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "m" + i, "attr", "{\"sendmsgId\":\"w" + i + "\"}");
		}
		ChatActivity chat = openFamilyChat();
		RefreshListView list = chat.findViewById(R.id.listview);
		// The first page shows 20 messages plus the header row, 21 in all. Position 1 is then the
		// oldest shown, m6, with m1 to m5 still older.
		assertTrue(host.waitUntil(() -> list.getAdapter().getCount() == 21, 10000));
		assertEquals("m6", ((AllMessageModel) list.getAdapter().getItem(1)).getContent());
		// a long drag down: scrolls the list to its top, then pulls
		for (int y = 0; y <= 3000; y += 20) {
			// y runs 0, 20, …, 3000: DOWN at 0, UP at 3000 and MOVE at every step between. Each
			// event also uses y as its event time.
			int action = y == 0 ? MotionEvent.ACTION_DOWN : y == 3000 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(0, y, action, 50, y, 0));
		}
		// The pull must load the five earlier messages: 25 plus the header make 26, and m1 becomes
		// the first message.
		assertTrue(host.waitUntil(() -> list.getAdapter().getCount() == 26, 5000));
		assertEquals("m1", ((AllMessageModel) list.getAdapter().getItem(1)).getContent());
	}

	@Test
	public void failedSendIsResent() throws Exception {
		ChatActivity chat = openFamilyChat();
		// Dropping the push connection makes the send fail, so the row must reach status 2.
		host.push().getPushManager().disConnect();
		((EditText) chat.findViewById(R.id.et_input)).setText("Are you there?");
		chat.findViewById(R.id.btn_send).performClick();
		assertTrue(host.waitUntil(() -> last(chat) != null && status(last(chat)) == 2, 15000));
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// Fires the next alarm the app scheduled. connectStatus 0 is then read as connected again.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		assertTrue(host.waitUntil(() -> ((SWApplication) host.app).connectStatus == 0, 20000));
		// Row 0 is the only message. Its failure mark asks, through a TwoBtnDialog, whether to
		// send again.
		View fail = row(chat, 0).findViewById(R.id.right_sendFail);
		fail.performClick();
		((TwoBtnDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_btn_sure).performClick();
		assertTrue(host.waitUntil(() -> last(chat) != null && status(last(chat)) == 1, 10000));
		assertEquals("Are you there?", last(chat).getContent());
	}

	@Test
	public void deleteMessage() {
		ChatActivity chat = openFamilyChat();
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Delete me");
		assertTrue(host.waitUntil(() -> last(chat) != null, 10000));
		// A long press on the received text asks to delete it. Confirming must empty both the list
		// and the stored family messages.
		row(chat, 0).findViewById(R.id.left_text_content).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure).performClick();
		assertTrue(host.waitUntil(() -> last(chat) == null, 10000));
		// Family chat messages are stored under group "G" + watchId.
		assertTrue(SWApplication.getMyDbUtils().getAllMessage(watchId, "G" + watchId, -1, true, 20, true).isEmpty());
	}

	@Test
	public void voiceFromTheWatchPlaysAfterDownload() throws Exception {
		ChatActivity chat = openFamilyChat();
		// Uploads 800 zero bytes as voice. The filename the server returns becomes the message
		// body.
		String url = upload("/upload/voice", new byte[800]).getString("filename");
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "type", "audio", "m", url, "attr", "{\"length\":3}");
		// The download is expected in the cache dir, named by the URL's last path segment.
		File saved = new File(chat.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
		// Registers a 3000 ms duration for that path with ShadowMediaPlayer, so the player can
		// prepare it once the file exists.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		assertTrue(host.waitUntil(() -> last(chat) != null, 10000));
		// The row downloads the voice as it shows, as a person sees it; then a tap plays it.
		View voice = row(chat, 0).findViewById(R.id.left_voice_layout);
		// The download counts as done when the file holds all 800 bytes and the message's
		// voicePath attr points to it.
		assertTrue(host.waitUntil(() -> saved.length() == 800 && saved.getPath().equals(last(chat).getValueInAttr("voicePath", "")), 10000));
		voice.performClick();
		// The adapter's msgId becomes this message's id once its playback starts.
		assertTrue(host.waitUntil(() -> adapter(chat).getMsgId() == last(chat).getId(), 10000));
	}

	@Test
	public void clearHistoryInChatSettings() {
		ChatActivity chat = openFamilyChat();
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Old news");
		assertTrue(host.waitUntil(() -> last(chat) != null, 10000));
		ChatSettingActivity setting = openSettings(chat);
		setting.findViewById(R.id.layout_clear_msg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure).performClick();
		// Clearing history in settings must empty the open chat's list and the stored family
		// messages.
		assertTrue(host.waitUntil(() -> last(chat) == null, 10000));
		assertTrue(SWApplication.getMyDbUtils().getAllMessage(watchId, "G" + watchId, -1, true, 20, true).isEmpty());
	}

	@Test
	public void hideMemberNicknames() {
		ChatActivity chat = openFamilyChat();
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Hello");
		assertTrue(host.waitUntil(() -> last(chat) != null, 10000));
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.left_username).getVisibility());
		ChatSettingActivity setting = openSettings(chat);
		// Flips the show-remark switch. The change reaches the chat only after back and
		// returnResult.
		setting.findViewById(R.id.layout_showremark).findViewById(R.id.switchview).performClick();
		setting.findViewById(R.id.title_left_btn).performClick();
		returnResult(setting, chat);
		assertEquals(View.GONE, row(chat, 0).findViewById(R.id.left_username).getVisibility());
	}

	@Test
	public void groupMembersAndAMemberProfile() {
		ChatSettingActivity setting = openSettings(openFamilyChat());
		setting.findViewById(R.id.group_member).performClick();
		GroupMemberActivity members = host.next(GroupMemberActivity.class);
		ListView list = members.findViewById(R.id.listView);
		// The group member list must show two rows.
		assertEquals(2, list.getAdapter().getCount());
		setting.findViewById(R.id.layout_avatar1).findViewById(R.id.avatar_effect).performClick();
		ContactsUserActivity me = host.next(ContactsUserActivity.class);
		// layout_avatar1 opens a profile whose contact id is the logged-in user's id.
		assertEquals(((SWApplication) host.app).getUserModel().userId, ((ContactsModel) me.getIntent().getParcelableExtra("contactsModel")).getContactsId());
	}

	@Test
	public void renameGroup() {
		ChatSettingActivity setting = openSettings(openFamilyChat());
		setting.findViewById(R.id.group_name).performClick();
		ModifyGroupNameActivity rename = host.next(ModifyGroupNameActivity.class);
		((EditText) rename.findViewById(R.id.layout_groupname).findViewById(R.id.edittext)).setText("Our family");
		rename.findViewById(R.id.btn).performClick();
		// The new name appears only after ModifyGroupNameActivity's result reaches the settings
		// screen.
		returnResult(rename, setting);
		assertEquals("Our family", ((TextView) setting.findViewById(R.id.layout_group_name).findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void fullSizeImageOpensZoomsAndSaves() throws Exception {
		ChatActivity chat = openFamilyChat();
		ShowListImageActivity full = watchPhotoFullSize(chat);
		PhotoView photo = full.findViewById(R.id.image);
		float before = scale(photo);
		long t = SystemClock.uptimeMillis();
		// Four events 60 ms apart at one point, alternating DOWN and UP, form a double tap. It
		// must zoom to more than 1.5 times the starting scale.
		for (int i = 0; i < 4; i++) {
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, 0));
		}
		assertTrue(scale(photo) > before * 1.5f);
		photo.performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		File downloads = new File(FileUtil.getFolderWithName(full, "download"));
		assertTrue(host.waitUntil(() -> downloads.list() != null && downloads.list().length == 1, 5000));
	}

	/** The watch sends a photo to the family chat; it arrives in chat and is opened full-size. */
	private ShowListImageActivity watchPhotoFullSize(ChatActivity chat) throws Exception {
		// The photo goes to the family group, "G" + watchId.
		watchSendsPhoto("G" + watchId);
		assertTrue(host.waitUntil(() -> last(chat) != null, 10000));
		return openFullSize(row(chat, 0));
	}

	@Test
	public void deleteImageFromFullSize() throws Exception {
		ChatActivity chat = openFamilyChat();
		ShowListImageActivity full = watchPhotoFullSize(chat);
		full.findViewById(R.id.image).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		host.idleFor(1000);
		returnResult(full, chat);
		assertTrue(host.waitUntil(() -> last(chat) == null, 10000));
	}

	@Test
	public void chatWithoutATargetOnlyCloses() {
		host.loginWithWatch(phone, "Secret123");
		// The intent carries no extras, so the chat has no target to open.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(host.app, ChatActivity.class)).create().get();
		host.waitUntil(() -> false, 500); // half a second for its loaders; a crash on any thread fails the pump
		assertTrue(chat.isFinishing());
	}

	/** A database file of version 2 keeps its messages when the app opens it as version 3. */
	@Test
	public void storedMessagesOutliveTheDatabaseUpgrade() {
		ChatActivity chat = openFamilyChat();
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Before the update");
		assertTrue(host.waitUntil(() -> last(chat) != null, 10000));
		// Takes the file path of the open database, then calls openDb with an empty name before
		// editing the file directly.
		String path = SWApplication.getMyDbUtils().getDbManager().getDatabase().getPath();
		SWApplication.getMyDbUtils().openDb(host.app, "");
		SQLiteDatabase file = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		// Removes four columns and marks the file version 2. initMyDbUtils then reopens it, and
		// the stored message must come through.
		file.execSQL("ALTER TABLE device_contacts DROP COLUMN alertFence");
		file.execSQL("ALTER TABLE device_info DROP COLUMN fenceSchedule");
		file.execSQL("ALTER TABLE device_allMessage DROP COLUMN readTime");
		file.execSQL("ALTER TABLE device_conversation DROP COLUMN readTime");
		file.setVersion(2);
		file.close();
		SWApplication.initMyDbUtils();
		List<AllMessageModel> kept = SWApplication.getMyDbUtils().getAllMessage(watchId, "G" + watchId, -1, true, 20, true);
		// The last returned message is taken as the newest.
		assertEquals("Before the update", kept.get(kept.size() - 1).getContent());
	}

	/** A photo the watch sends while its photos are open shows there too. */
	@Test
	public void watchPhotosOpenFullSizeAndDelete() throws Exception {
		// Sends a photo to the CAPTURE group before login, so the conversations list already has a
		// row for it.
		watchSendsPhoto("CAPTURE");
		MainActivity main = host.loginWithWatch(phone, "Secret123");
		main.findViewById(R.id.tab_conversation_radio).performClick();
		ListView conversations = main.findViewById(R.id.listview_conversation);
		assertTrue(host.waitUntil(() -> conversations.getCount() > 0, 10000));
		// Conversation row 0 opens the watch photo screen.
		conversations.performItemClick(null, 0, 0);
		CheckCaptureActivity photos = host.next(CheckCaptureActivity.class);
		ListView list = photos.findViewById(R.id.listView);
		assertTrue(host.waitUntil(() -> list.getCount() == 1, 5000));
		Thread.sleep(1100); // the app takes one sender's messages within a second for one
		watchSendsPhoto("CAPTURE");
		// The second photo must appear in the open list without reopening it.
		assertTrue(host.waitUntil(() -> list.getCount() == 2, 10000));
		// Adapter position 1 is the second photo. getView builds its row so its image can be
		// tapped.
		ShowListImageActivity full = openFullSize(list.getAdapter().getView(1, null, list));
		full.findViewById(R.id.image).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		host.idleFor(1000);
		returnResult(full, photos);
		// After the deletion only the first photo remains.
		assertTrue(host.waitUntil(() -> list.getCount() == 1, 10000));
	}

	/** The microphone: a recording holds some sound. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Writes 600 zero bytes to the output file as soon as recording starts, so the voice sent
		 * is not empty.
		 */
		@Implementation
		@Override
		protected void start() {
			super.start();
			try (OutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(new byte[600]);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	@Before
	public void newFamily() {
		phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		watchId = StandInServer.newWatch(imei, "123456", "Kid", phone);
	}

	private ChatActivity openFamilyChat() {
		tapContact(0);
		return host.next(ChatActivity.class);
	}

	/** Logs in and taps the contacts tab's row at position (0: family chat, 1: the watch). */
	private void tapContact(int position) {
		MainActivity main = host.loginWithWatch(phone, "Secret123");
		main.findViewById(R.id.tab_contacts_radio).performClick();
		ListView contacts = main.findViewById(R.id.listview_contacts);
		// Waits until the row at this position exists before clicking it.
		assertTrue(host.waitUntil(() -> contacts.getCount() > position, 10000));
		contacts.performItemClick(null, position, position);
	}

	private ChatSettingActivity openSettings(ChatActivity chat) {
		chat.findViewById(R.id.btn_chat_setting).performClick();
		return host.next(ChatSettingActivity.class);
	}

	/** The watch sends a photo (uploaded to the server) to the group or conversation given. */
	private void watchSendsPhoto(String group) throws Exception {
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		JSONObject up = upload("/upload/image", png.toByteArray());
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "group", group, "type", "image", "m", up.getString("filename"),
				"attr", new JSONObject().put("src", up.getString("srcname")).put("w", 60).put("h", 40).toString());
	}

	/** Taps the photo of a row; the full-size screen once the photo has loaded and zoomed in. */
	private ShowListImageActivity openFullSize(View row) {
		row.findViewById(R.id.left_image_layout).performClick();
		ShowListImageActivity full = host.next(ShowListImageActivity.class);
		// Idles 100 ms before each check, so the image can load and zoom. The image view shows
		// once both are done.
		assertTrue(host.waitUntil(() -> {
			host.idleFor(100);
			return full.findViewById(R.id.image).getVisibility() == View.VISIBLE;
		}, 10000));
		return full;
	}

	private static float scale(PhotoView photo) {
		// Value 0 of the 3x3 matrix is the horizontal scale, Matrix.MSCALE_X.
		float[] m = new float[9];
		photo.getImageMatrix().getValues(m);
		return m[0];
	}

	/** Hands the result of a finished screen to the screen that started it. */
	private void returnResult(Activity from, Activity to) {
		// The screen must have finished itself. Its recorded result code and intent are then
		// delivered to the caller, and pump runs whatever that posts.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		host.pump();
	}

	/** The view of the chat row at the given message index. */
	private View row(ChatActivity chat, int index) {
		RefreshListView list = chat.findViewById(R.id.listview);
		host.pump();
		// Position 0 is the list header, so message index i sits at position i + 1. getView builds
		// a fresh row with no view to reuse.
		return list.getAdapter().getView(index + 1, null, list);
	}

	private void touch(View v, int action) {
		Rect r = new Rect();
		// Touches the centre of the view in screen coordinates, with down time and event time both
		// now.
		v.getGlobalVisibleRect(r);
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, r.centerX(), r.centerY(), 0));
		host.pump();
	}

	private static ChatMsgViewAdapter adapter(ChatActivity chat) {
		// The list wraps the chat adapter in a HeaderViewListAdapter for its header, and this
		// unwraps it.
		return (ChatMsgViewAdapter) ((HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.listview)).getAdapter()).getWrappedAdapter();
	}

	private static AllMessageModel last(ChatActivity chat) {
		RefreshListView list = chat.findViewById(R.id.listview);
		// The activity's own threads change its list; an item read while they do counts as not there yet.
		try {
			int n = list.getAdapter().getCount();
			// A count of 1 or less means only the header is there, so null is returned. Otherwise
			// the last item is the newest message.
			return n <= 1 ? null : (AllMessageModel) list.getAdapter().getItem(n - 1);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	private static int status(AllMessageModel m) {
		// chatMsgStatus from attr, or -1 when it is absent. It is read as Number so any numeric
		// type converts.
		return ((Number) m.getValueInAttr("chatMsgStatus", -1)).intValue();
	}

	/** Uploads a file as a multipart form to the stand-in server. */
	private static JSONObject upload(String path, byte[] file) throws Exception {
		// Writes a one-part multipart body by hand: boundary XyZ, a part named file with filename
		// f, then the closing boundary. The reply is parsed as JSON, from which callers read
		// filename and srcname.
		HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.getHttpUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			out.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.write(file);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}

/*
 * Drives the app's sharing pages end to end under Robolectric, checking both what the screens show
 * and what the stub server stored. setUp starts a fresh StubServer, prepares the device through
 * AppHost and launches MainActivity as home, and tearDown stops the server. A test usually logs on
 * through AppHost, which sets app.target to that user's id, and seeds other users' shares straight
 * into server.store with share(). It then reaches each page from the one before: feed() from home,
 * and newShare, open, comment and forward from the page just shown, each taking the next started
 * intent and launching it. rows() reads the adapter data that most waits and assertions compare.
 */
package com.dalmelio.paipaikan.page.position;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dalmelio.paipaikan.AppHost.latestDialog;
import static com.dalmelio.paipaikan.AppHost.pickFromGallery;
import static com.dalmelio.paipaikan.AppHost.picture;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.adapter.BaseJsonAdapter;
import com.dalmelio.paipaikan.dao.PositionsDao;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.common.WeiboInviteActivity;
import com.dalmelio.paipaikan.page.image.ImageShowActivity;
import com.dalmelio.paipaikan.util.LocationHelper;
import com.dalmelio.paipaikan.util.UserGuanzhuOption;
import com.dalmelio.paipaikan.vo.PositionVO;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Shares: the feed from the home screen, posting, a share's page, comments and forwards. */
@RunWith(RobolectricTestRunner.class)
public class SharesTest {

	/**
	 * Rebuilt for every test, so server.store holds only what the current test posted or seeded.
	 */
	private StubServer server;
	private GlobalApplication app;
	/**
	 * Launched once in setUp, before any log-on; feed() clicks on this same instance, so feeds
	 * opened after a later logOn still start from it.
	 */
	private MainActivity home;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
		home = AppHost.launch(new Intent(app, MainActivity.class));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void postAPickedPhotoAndAVoiceClipThenTheFeedShowsAndPlaysThem() throws Exception {
		AppHost.logOn("xiaoming", "pass");
		ActivityController<PositionsHistoryActivity> feed = feed();
		AddPositionActivity add = newShare(feed.get());
		add.findViewById(R.id.camera_btn).performClick();
		// Answers the camera button's pick with a file Uri for a picture AppHost places under
		// DCIM.
		pickFromGallery(add, Uri.fromFile(picture("DCIM/share.jpg")));
		View camera = add.findViewById(R.id.camera_btn);
		// The tag is set only once the picked image has been handled, and its value is compared
		// later with the imagePath the server received, so posting must wait for it.
		assertTrue(AppHost.idleUntil(() -> camera.getTag() != null));
		View audio = add.findViewById(R.id.audio_btn);
		// After record the audio button's tag holds the local clip's path, whose bytes are
		// compared below with the uploaded file.
		record(audio);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.position_desc_iv)).setText("今天天气不错");
		add.findViewById(R.id.home_btn).performClick();
		// Posting runs in the background and the page finishes when it is done, so server.store is
		// read only after this wait.
		assertTrue(AppHost.idleUntil(add::isFinishing));

		// Index 0 is the newest share in the store; here it is the only one.
		JSONObject share = server.store.shares().get(0);
		assertEquals("今天天气不错", share.getString("content"));
		// The page's visibility option was never touched, so this is the value a share gets by
		// default.
		assertEquals("所有人可见", share.getString("lookPer"));
		// filesStr is a JSON object sent as a string inside the share, so it is parsed a second
		// time.
		JSONObject files = new JSONObject(share.getString("filesStr"));
		assertEquals(camera.getTag(), files.getString("imagePath"));
		// The stored audio must equal the local clip byte for byte, which shows the whole file was
		// uploaded.
		assertArrayEquals(Files.readAllBytes(new File((String) audio.getTag()).toPath()), server.store.file(files.getString("audioPath")).data);
		boolean kept = false;
		// The share is also kept on the device, and its serverId must match the innerId the server
		// gave it.
		for (PositionVO vo : new PositionsDao(app).findAllPositions()) {
			kept |= vo.serverId == share.getInt("innerId") && "今天天气不错".equals(vo.content);
		}
		assertTrue(kept);

		// Back on the feed, the new share is listed; its voice plays and its picture opens.
		feed.pause().resume();
		ListView list = feed.get().findViewById(R.id.listview);
		// Child 0 of the list is its header, so a second child means the share's row view exists;
		// that row is child 1.
		assertTrue(AppHost.idleUntil(() -> rows(list).length() == 1 && list.getChildCount() > 1));
		View row = list.getChildAt(1);
		assertTrue(AppHost.describe(feed.get()).contains("今天天气不错"));
		AtomicInteger played = new AtomicInteger();
		// Counts the bytes written to any AudioTrack; a count above zero shows the clip was
		// actually played.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
		row.findViewById(R.id.audioIV).performClick();
		assertTrue(AppHost.idleUntil(() -> played.get() > 0));
		ImageView picture = row.findViewById(R.id.img1_iv);
		// The row's picture loads in the background; a BitmapDrawable shows that it arrived.
		assertTrue(AppHost.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable));
		picture.performClick();
		ImageShowActivity shown = AppHost.launch(AppHost.nextStarted(feed.get()));
		assertNotNull(((ImageView) shown.findViewById(R.id.imageShow)).getDrawable());
	}

	@Test
	public void postWithTheCameraTheDevicesPlaceAndAFollowedFriend() throws Exception {
		AppHost.logOn("pengyou", "pass");
		// app.target is the logged-on user's id, captured here before logging on as someone else.
		String friend = app.target;
		AppHost.logOn("xiaohong", "pass");
		boolean[] followed = { false };
		// Follows the friend through the server; the callback gets true on success, and the wait
		// below depends on it.
		new UserGuanzhuOption(app).addGuanzhu(app.target, friend, ok -> followed[0] = ok);
		assertTrue(AppHost.idleUntil(() -> followed[0]));
		// Grants the permission, enables GPS and sets a last known fix of 31.23, 121.47 that the
		// page reads.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// A helper an earlier test left behind would report to that test's application.
		LocationHelper.getInstance(app).removeLocationListener();

		AddPositionActivity add = newShare(feed().get());
		add.findViewById(R.id.mymap_btn).performClick();
		// Waits until location_state reaches 2 before the camera is used.
		assertTrue(AppHost.idleUntil(() -> app.location_state == 2));
		// Called only to place the file at this path; its return value is not used.
		picture("yunzhuli/camera.jpg");
		add.findViewById(R.id.camera_btn).performClick();
		// Item 1 of the dialog the camera button shows leads to the activity started for result
		// below.
		shadowOf(latestDialog()).clickOnItem(1);
		IntentForResult shot = shadowOf(add).getNextStartedActivityForResult();
		// CaptureActivity is only created, and its result code and intent are handed back to add
		// by receiveResult, as onActivityResult would deliver them.
		Activity camera = Robolectric.buildActivity(CaptureActivity.class, shot.intent).create().get();
		shadowOf(add).receiveResult(shot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		View cameraButton = add.findViewById(R.id.camera_btn);
		assertTrue(AppHost.idleUntil(() -> cameraButton.getTag() != null));

		// The friend is picked from the users this one follows.
		add.findViewById(R.id.friends_btn).performClick();
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		WeiboInviteActivity invite = AppHost.launch(pick.intent);
		ListView friends = invite.findViewById(R.id.listView);
		assertTrue(AppHost.idleUntil(() -> friends.getChildCount() > 1));
		((CheckBox) friends.getChildAt(0).findViewById(R.id.checkBox_cb)).setChecked(true);
		invite.findViewById(R.id.home_btn).performClick();
		// The page finishes at once on its button; its result then goes back to add the same way
		// as the camera's.
		assertTrue(invite.isFinishing());
		shadowOf(add).receiveResult(pick.intent, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
		TextView text = add.findViewById(R.id.position_desc_iv);
		// The pick fills the text with "@nick," for each chosen friend, and the test appends to
		// it.
		assertEquals("@pengyou,", text.getText().toString());
		text.append("一起出去玩");
		add.findViewById(R.id.home_btn).performClick();
		assertTrue(AppHost.idleUntil(add::isFinishing));

		JSONObject share = server.store.shares().get(0);
		assertEquals("@pengyou,一起出去玩", share.getString("content"));
		// jd and wd hold the fix's longitude and latitude as strings.
		assertEquals("121.47", share.getString("jd"));
		assertEquals("31.23", share.getString("wd"));
		// friendsStr is a JSON array sent as a string; its first entry's target is the friend's id
		// captured above.
		assertEquals(friend, new JSONArray(share.getString("friendsStr")).getJSONObject(0).getString("target"));
		assertEquals(cameraButton.getTag(), new JSONObject(share.getString("filesStr")).getString("imagePath"));
	}

	@Test
	public void anEmptyShareIsRefused() throws Exception {
		AppHost.logOn("kongbai", "pass");
		AddPositionActivity add = newShare(feed().get());
		// With no text and no media, posting is refused at once: a toast, the page stays open, and
		// nothing reaches the server.
		add.findViewById(R.id.home_btn).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertTrue(server.store.shares().isEmpty());
	}

	@Test
	public void aVoiceClipIsRecordedAfterThePageWasPaused() throws Exception {
		AppHost.logOn("luyinyuan", "pass");
		Activity feed = feed().get();
		feed.findViewById(R.id.home_btn).performClick();
		// setup() takes the page to resumed before it is paused and resumed again, so recording is
		// tried after a full pause.
		ActivityController<AddPositionActivity> add = Robolectric.buildActivity(AddPositionActivity.class, AppHost.nextStarted(feed)).setup();
		add.pause().resume();
		record(add.get().findViewById(R.id.audio_btn));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongerStayAtThePreviousPlaceKeepsItsRow() {
		PositionsDao dao = new PositionsDao(app);
		PositionVO place = new PositionVO();
		place.date = "2026-12-16";
		place.time = "09:00";
		// save writes the row and findLastPositionInDate reads it back for that date, so row is
		// the stored copy with its id.
		dao.save(place);
		PositionVO row = dao.findLastPositionInDate(place.date);
		row.stayTime = 60000;
		// update2 returns the number of changed rows: exactly one, the same row, now with a
		// stayTime of 60000.
		assertEquals(1, dao.update2(row));
		assertEquals(60000, dao.findLastPositionInDate(place.date).stayTime);
	}

	@Test
	public void theFeedPagesSortsByLikesAndSearches() throws Exception {
		AppHost.logOn("laowang", "pass");
		// Twelve public shares and one private one, all by laowang, seen below by another user.
		for (int i = 1; i <= 12; i++) {
			share(app.target, "第" + i + "条", "所有人可见");
		}
		share(app.target, "不给别人看", "仅个人可见");
		AppHost.logOn("xiaoli", "pass");
		ActivityController<PositionsHistoryActivity> feed = feed();
		ListView list = feed.get().findViewById(R.id.listview);
		// The first page holds 10 rows, newest first, so row 0 is the twelfth share and carries
		// the poster's nickName.
		assertTrue(AppHost.idleUntil(() -> rows(list).length() == 10));
		assertEquals("第12条", rows(list).getJSONObject(0).getString("content"));
		assertEquals("laowang", rows(list).getJSONObject(0).getString("nickName"));
		// Scrolling to the end asks for the next page.
		list.setSelection(list.getCount() - 1);
		// The second page adds the remaining 2 public shares; the private one is never listed to
		// another user.
		assertTrue(AppHost.idleUntil(() -> rows(list).length() == 12));
		assertFalse(rows(list).toString().contains("不给别人看"));
		list.setSelection(0);
		feed.get().findViewById(R.id.refresh_btn).performClick();
		// Refresh goes back to the first page of 10.
		assertTrue(AppHost.idleUntil(() -> rows(list).length() == 10));

		// A like on 第3条's page puts it first when sorted by likes.
		ActivityController<PositionDetailActivity> detail = open(feed.get(), "第3条");
		TextView likes = detail.get().findViewById(R.id.likeCount_tv);
		detail.get().findViewById(R.id.like_btn).performClick();
		// One like changes the count text to "赞(1)".
		assertTrue(AppHost.idleUntil(() -> "赞(1)".equals(likes.getText().toString())));
		likes.performClick();
		// Tapping the count starts a page whose allJsonResult condition asks for this share's
		// likes.
		JSONObject likers = new JSONObject(AppHost.nextStarted(detail.get()).getStringExtra("allJsonResult"));
		assertEquals("getShareLike", likers.getJSONObject("condition").getString("getWhat"));
		list.setSelection(0);
		// The title opens the sort choices; sort_condition_two sorts by likes, so the only liked
		// share comes first.
		feed.get().findViewById(R.id.title).performClick();
		feed.get().findViewById(R.id.sort_condition_two).performClick();
		assertTrue(AppHost.idleUntil(() -> "第3条".equals(rows(list).optJSONObject(0).optString("content"))));

		// A search after paging starts again from page 1.
		list.setSelection(list.getCount() - 1);
		assertTrue(AppHost.idleUntil(() -> rows(list).length() == 12));
		feed.get().findViewById(R.id.to_condition_search_btn).performClick();
		((TextView) feed.get().findViewById(R.id.condition_search_et)).setText("第1");
		feed.get().findViewById(R.id.condition_search_btn).performClick();
		assertTrue(AppHost.idleUntil(() -> rows(list).length() == 4));
		assertEquals("共4条分享", ((TextView) feed.get().findViewById(R.id.condition_tips)).getText().toString());
	}

	@Test
	public void myAccountListsMySharesAndTheSharesICollected() throws Exception {
		AppHost.logOn("zhangsan", "pass");
		// zhangsan's public share is the one lisi01 collects; lisi01's own two include a private
		// one.
		share(app.target, "别人的分享", "所有人可见");
		AppHost.logOn("lisi01", "pass");
		share(app.target, "我的第一条", "所有人可见");
		share(app.target, "只给自己看", "仅个人可见");
		ActivityController<PositionDetailActivity> detail = open(feed().get(), "别人的分享");
		detail.get().findViewById(R.id.collect).performClick();
		assertTrue(AppHost.idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		// Collecting is counted on the collector's user record in the store.
		assertEquals(1, server.store.user(app.target).getInt("shouCangCount"));

		home.findViewById(R.id.personInfo_btn).performClick();
		Activity info = AppHost.launch(AppHost.nextStarted(home));
		TextView collected = info.findViewById(R.id.collectCount_btn);
		TextView mine = info.findViewById(R.id.shareCount_btn);
		// The share count is 2 because the owner's count includes the private share.
		assertTrue(AppHost.idleUntil(() -> "1\n收藏".equals(collected.getText().toString()) && "2\n分享".equals(mine.getText().toString())));
		collected.performClick();
		PositionsHistoryActivity list = AppHost.launch(AppHost.nextStarted(info));
		assertTrue(AppHost.idleUntil(() -> rows(list.findViewById(R.id.listview)).length() == 1));
		assertTrue(AppHost.describe(list).contains("我的收藏"));
		// The collected list holds only the other user's share, not the user's own.
		assertEquals("别人的分享", rows(list.findViewById(R.id.listview)).getJSONObject(0).getString("content"));
		mine.performClick();
		PositionsHistoryActivity shares = AppHost.launch(AppHost.nextStarted(info));
		assertTrue(AppHost.idleUntil(() -> rows(shares.findViewById(R.id.listview)).length() == 2));
		assertTrue(AppHost.describe(shares).contains("lisi01的分享"));
		// The user's own list shows the private share too.
		assertTrue(rows(shares.findViewById(R.id.listview)).toString().contains("只给自己看"));
	}

	@Test
	public void reportAShareAndDeleteOnlyOnesOwn() throws Exception {
		AppHost.logOn("chenqi", "pass");
		share(app.target, "有问题的分享", "所有人可见");
		AppHost.logOn("sunba01", "pass");
		// Keeps the store's id for this share so its deletion can be checked.
		long mine = share(app.target, "我要删掉的", "所有人可见");
		ActivityController<PositionsHistoryActivity> feed = feed();
		ActivityController<PositionDetailActivity> other = open(feed.get(), "有问题的分享");
		// Another user's share hides the delete option.
		assertEquals(View.GONE, other.get().findViewById(R.id.optionDelShare_layout).getVisibility());
		other.get().findViewById(R.id.moreOption).performClick();
		TextView report = other.get().findViewById(R.id.report_btn);
		report.performClick();
		// The report button's text changes once the server accepts the report.
		assertTrue(AppHost.idleUntil(() -> "已举报".equals(report.getText().toString())));
		// The share's page shows the report again when opened anew.
		ActivityController<PositionDetailActivity> again = open(feed.get(), "有问题的分享");
		assertTrue(AppHost.idleUntil(() -> "已举报".equals(((TextView) again.get().findViewById(R.id.report_btn)).getText().toString())));

		ActivityController<PositionDetailActivity> own = open(feed.get(), "我要删掉的");
		// The poster's own share shows the delete option.
		assertEquals(View.VISIBLE, own.get().findViewById(R.id.optionDelShare_layout).getVisibility());
		own.get().findViewById(R.id.optionDelShare_btn).performClick();
		assertTrue(AppHost.idleUntil(own.get()::isFinishing));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Deleting removes the share from the store and finishes the page with a toast.
		assertEquals(null, server.store.share(mine));
		feed.pause().resume();
		ListView list = feed.get().findViewById(R.id.listview);
		// After resuming, the feed lists only the other user's share.
		assertTrue(AppHost.idleUntil(() -> rows(list).length() == 1));
	}

	@Test
	public void commentWithTextAndVoiceThenReplyToTheCommenter() throws Exception {
		AppHost.logOn("zhaoliu", "pass");
		share(app.target, "大家来评论", "所有人可见");
		AppHost.logOn("qianqi", "pass");
		ActivityController<PositionDetailActivity> detail = open(feed().get(), "大家来评论");
		ListView comments = detail.get().findViewById(R.id.comment_listview);
		PositionAddCommentActivity comment = comment(detail.get());
		((TextView) comment.findViewById(R.id.commentContent_et)).setText("说得好");
		// The text comment is posted and the page finishes when the server has it; the share's
		// page shows it only after resuming.
		comment.findViewById(R.id.home_btn).performClick();
		assertTrue(AppHost.idleUntil(comment::isFinishing));
		detail.pause().resume();
		assertTrue(AppHost.idleUntil(() -> rows(comments).length() == 1));
		comment = comment(detail.get());
		View audio = comment.findViewById(R.id.audio_ibtn);
		// The second comment has only a voice clip and no text.
		record(audio);
		comment.findViewById(R.id.home_btn).performClick();
		assertTrue(AppHost.idleUntil(comment::isFinishing));
		detail.pause().resume();
		// Comments are listed newest first, so the text comment moves to index 1 and child 0 is
		// the voice comment's row.
		assertTrue(AppHost.idleUntil(() -> rows(comments).length() == 2 && comments.getChildCount() > 1));
		assertEquals("评论(2)", ((TextView) detail.get().findViewById(R.id.commentCount_tv)).getText().toString());
		assertEquals("qianqi", rows(comments).getJSONObject(1).getString("descHeader"));
		assertEquals("说得好", rows(comments).getJSONObject(1).getString("itemTips"));
		AtomicInteger played = new AtomicInteger();
		// Counts bytes written to any AudioTrack; a count above zero shows the voice comment
		// played.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
		comments.getChildAt(0).findViewById(R.id.audioIV).performClick();
		assertTrue(AppHost.idleUntil(() -> played.get() > 0));

		// The poster answers the commenter from the comment's menu.
		AppHost.logOn("zhaoliu", "pass");
		ActivityController<PositionDetailActivity> own = open(feed().get(), "大家来评论");
		ListView ownComments = own.get().findViewById(R.id.comment_listview);
		assertTrue(AppHost.idleUntil(() -> rows(ownComments).length() == 2));
		// Opens the menu of the comment at position 1; its item 1 starts a reply prefilled with
		// "@qianqi,".
		ownComments.performItemClick(null, 1, 0);
		shadowOf(latestDialog()).clickOnItem(1);
		PositionAddCommentActivity reply = AppHost.launch(AppHost.nextStarted(own.get()));
		TextView text = reply.findViewById(R.id.commentContent_et);
		assertEquals("@qianqi,", text.getText().toString());
		text.append("谢谢");
		reply.findViewById(R.id.home_btn).performClick();
		assertTrue(AppHost.idleUntil(reply::isFinishing));
		own.pause().resume();
		assertTrue(AppHost.idleUntil(() -> rows(ownComments).length() == 3));
		// The reply is now the newest comment, at index 0, with the appended text after the
		// prefix.
		assertEquals("@qianqi,谢谢", rows(ownComments).getJSONObject(0).getString("itemTips"));
	}

	@Test
	public void forwardAShareThenForwardTheForward() throws Exception {
		AppHost.logOn("zhouba", "pass");
		// Keeps the store's id of the original so the forward's zfId can be compared with it.
		long original = share(app.target, "原创内容", "所有人可见");
		AppHost.logOn("wujiu9", "pass");
		ActivityController<PositionDetailActivity> detail = open(feed().get(), "原创内容");
		AddPositionActivity add = forward(detail.get());
		TextView text = add.findViewById(R.id.position_desc_iv);
		// Forwarding an original starts with empty text; the original is recorded in zfId and
		// zfTips, not in the text.
		assertEquals("", text.getText().toString());
		text.setText("转发一下");
		add.findViewById(R.id.home_btn).performClick();
		assertTrue(AppHost.idleUntil(add::isFinishing));
		JSONObject forward = server.store.shares().get(0);
		assertEquals(original, forward.getLong("zfId"));
		// zfTips is "@nick:content" of the forwarded share.
		assertEquals("@zhouba:原创内容", forward.getString("zfTips"));
		detail.pause().resume();
		ListView forwards = detail.get().findViewById(R.id.zf_listview);
		// After resuming, the share's page lists the forward under its forwards.
		assertTrue(AppHost.idleUntil(() -> rows(forwards).length() == 1));
		assertEquals("转发(1)", ((TextView) detail.get().findViewById(R.id.zfCount_tv)).getText().toString());

		// The forward's page offers "//@nick:content" to forward it on.
		forwards.performItemClick(null, 0, 0);
		// Position 0 is the forward's row; its page opens the forward itself.
		ActivityController<PositionDetailActivity> second = Robolectric.buildActivity(PositionDetailActivity.class, AppHost.nextStarted(detail.get())).setup();
		// Waits for the forward's page to load before forwarding it; the result is not asserted.
		AppHost.idleUntil(() -> ((TextView) second.get().findViewById(R.id.placeDesc_tv)).getText().length() > 0);
		add = forward(second.get());
		// Forwarding a forward prefills "//@nick:content" with the forward's poster and text, and
		// it is posted unchanged.
		assertEquals("//@wujiu9:转发一下", ((TextView) add.findViewById(R.id.position_desc_iv)).getText().toString());
		add.findViewById(R.id.home_btn).performClick();
		assertTrue(AppHost.idleUntil(add::isFinishing));
		// The second forward points at the first forward's innerId, and its zfTips names that
		// forward, not the original.
		assertEquals(forward.getLong("innerId"), server.store.shares().get(0).getLong("zfId"));
		assertEquals("@wujiu9:转发一下", server.store.shares().get(0).getString("zfTips"));
	}

	/** The feed the home screen's ivComposer opens, once its first page came. */
	private ActivityController<PositionsHistoryActivity> feed() {
		home.findViewById(R.id.ivComposer).performClick();
		Intent intent = AppHost.nextStarted(home);
		// Fails at once if the ivComposer click started some other page.
		assertEquals(PositionsHistoryActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PositionsHistoryActivity> feed = Robolectric.buildActivity(PositionsHistoryActivity.class, intent).setup();
		TextView nickName = feed.get().findViewById(R.id.nickName_tv);
		// The nick name is filled only once the first page has come; a timeout is not asserted
		// here.
		AppHost.idleUntil(() -> nickName.getText().length() > 0);
		return feed;
	}

	/** The feed's 新建 button opens the page for a new share. */
	private static AddPositionActivity newShare(Activity feed) throws Exception {
		feed.findViewById(R.id.home_btn).performClick();
		return AppHost.launch(AppHost.nextStarted(feed));
	}

	/** A share another client posted. */
	private long share(String target, String content, String lookPer) throws Exception {
		// Returns the id the store assigns, so a test can look up or compare this share later.
		return server.store.addShare(new JSONObject().put("target", target).put("content", content).put("lookPer", lookPer));
	}

	/** Taps the feed's row of the share with this text and opens its page once it has loaded. */
	private static ActivityController<PositionDetailActivity> open(PositionsHistoryActivity feed, String content) throws Exception {
		ListView list = feed.findViewById(R.id.listview);
		// Quoting the content makes the match exact: "\"第1条\"" does not match the row "第12条".
		assertTrue(AppHost.idleUntil(() -> rows(list).toString().contains("\"" + content + "\"")));
		// Every row whose content equals the text is clicked, not only the first.
		for (int i = 0; i < rows(list).length(); i++) {
			if (content.equals(rows(list).getJSONObject(i).getString("content"))) {
				// Row 0 of the list is its header.
				list.performItemClick(null, i + 1, 0);
			}
		}
		ActivityController<PositionDetailActivity> detail = Robolectric.buildActivity(PositionDetailActivity.class, AppHost.nextStarted(feed)).setup();
		TextView text = detail.get().findViewById(R.id.placeDesc_tv);
		// Returns only once the share's page shows this share's text, so callers can read its
		// views at once.
		assertTrue(AppHost.idleUntil(() -> content.equals(text.getText().toString())));
		return detail;
	}

	/**
	 * Opens the page for a new comment on the share shown.
	 */
	private static PositionAddCommentActivity comment(Activity detail) throws Exception {
		detail.findViewById(R.id.comment).performClick();
		return AppHost.launch(AppHost.nextStarted(detail));
	}

	/**
	 * Opens the page for forwarding the share shown.
	 */
	private static AddPositionActivity forward(Activity detail) throws Exception {
		detail.findViewById(R.id.transpond).performClick();
		return AppHost.launch(AppHost.nextStarted(detail));
	}

	/** Rows of a list's adapter. */
	private static JSONArray rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Lists with a header wrap their adapter, so the BaseJsonAdapter underneath is read
		// instead.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		JSONArray data = adapter == null ? null : ((BaseJsonAdapter) adapter).getData();
		// With no adapter yet or no data, an empty array is returned, so length checks inside
		// idleUntil keep waiting instead of failing.
		return data == null ? new JSONArray() : data;
	}

	/** Holds a record button for a second and a half while the microphone hears a swelling tone; waits for the clip. */
	private static void record(View button) {
		AppHost.record(button, 1500);
		// Waits until the tag names a non-empty file; a timeout is not asserted here, and callers
		// check the toast or the upload instead.
		AppHost.idleUntil(() -> button.getTag() != null && new File(button.getTag().toString()).length() > 0);
	}
}

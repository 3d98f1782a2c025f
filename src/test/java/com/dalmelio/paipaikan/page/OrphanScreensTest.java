/*
 * Drives screens, and one service, that the app's own screens never open, starting each one
 * straight from an Intent through AppHost. Every test runs against its own StubServer, which setUp
 * starts and tearDown stops. A test acts through clicks, text edits and shadowed dialogs, then
 * uses AppHost.idleUntil to wait for the toast, view text or server state that the asynchronous
 * work should produce. Within one test the server keeps state, so an edit saved on one screen is
 * checked by opening another. HostCamera stands in for the camera hardware, but only in the one
 * test that lists it in @Config, and hands back a blank JPEG frame at once.
 */
package com.dalmelio.paipaikan.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalmelio.paipaikan.AppHost;
import com.dalmelio.paipaikan.dao.CartDao;
import com.dalmelio.paipaikan.page.apps.gwxd.GoodsDetailFanKeActivity;
import com.dalmelio.paipaikan.page.apps.gwxd.ShowGoodsImageActivity;
import com.dalmelio.paipaikan.page.apps.swbl.mpxx.CallingCardAddAndEditActivity;
import com.dalmelio.paipaikan.page.apps.swbl.mpxx.CallingCardDetailActivity;
import com.dalmelio.paipaikan.page.apps.swbl.mpxx.CallingCardDetailEditActivity;
import com.dalmelio.paipaikan.page.apps.swbl.mpxx.CallingCardListActivity;
import com.dalmelio.paipaikan.page.position.PositionsHistoryActivity;
import com.dalmelio.paipaikan.page.position.ShareAppsActivity;
import com.dalmelio.paipaikan.page.setting.AdviseActivity;
import com.dalmelio.paipaikan.page.setting.RoleInfoActivity;
import com.dalmelio.paipaikan.page.tool.camera.CameraActivity;
import com.dalmelio.paipaikan.service.YunService;
import com.dalmelio.paipaikan.util.LocationHelper;
import com.dalmelio.paipaikan.view.RectView;
import com.dalmelio.paipaikan.vo.CartVO;
import com.dalmelio.paipaikan.vo.MessageVO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Screens and the service that no screen of the app opens, each started as the host would start it. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest {

	private StubServer server;
	/**
	 * The Robolectric application, cast to GlobalApplication because tests read its fields and
	 * message list directly.
	 */
	private GlobalApplication app;

	@Before
	public void setUp() throws Exception {
		// The server is started before the device is set up and before any launch, so requests a
		// screen sends while starting find it listening.
		server = StubServer.start();
		AppHost.setUpDevice();
		app = (GlobalApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void feedbackIsSent() throws Exception {
		AdviseActivity page = AppHost.launch(new Intent(app, AdviseActivity.class));
		((EditText) page.findViewById(R.id.content)).setText("希望能换皮肤");
		((EditText) page.findViewById(R.id.link)).setText("13800000000");
		// The feedback is sent in the background, so the test waits for the success toast instead
		// of reading it straight after the click.
		page.findViewById(R.id.saveAdviseBtn).performClick();
		assertTrue(AppHost.idleUntil(() -> "意见反馈成功！".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void emptyFeedbackIsRefusedWithoutARequest() throws Exception {
		AdviseActivity page = AppHost.launch(new Intent(app, AdviseActivity.class));
		// With both fields empty the refusal happens before any network work: the toast is already
		// there synchronously, and no dialog was ever shown.
		page.findViewById(R.id.saveAdviseBtn).performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void callingCardsAreListedOpenedEditedAndSaved() throws Exception {
		CallingCardListActivity list = AppHost.launch(new Intent(app, CallingCardListActivity.class));
		ListView rows = list.findViewById(R.id.listview);
		// Rows arrive from the server asynchronously; three is the number of cards the stub server
		// holds.
		assertTrue(AppHost.idleUntil(() -> rows.getChildCount() == 3));
		assertEquals("王明", ((TextView) rows.getChildAt(0).findViewById(R.id.userName_TV)).getText().toString());
		shadowOf(rows).performItemClick(0);
		// The detail screen is built with a controller rather than AppHost.launch so that it can
		// be paused and resumed later, which stands for coming back from the edit screen.
		ActivityController<CallingCardDetailActivity> shown = Robolectric.buildActivity(CallingCardDetailActivity.class, AppHost.nextStarted(list)).setup();
		CallingCardDetailActivity detail = shown.get();
		TextView company = detail.findViewById(R.id.company_TV);
		assertTrue(AppHost.idleUntil(() -> "星河科技有限公司".equals(company.getText().toString())));
		assertEquals("13800000001", ((TextView) detail.findViewById(R.id.mobilePhone_TV)).getText().toString());

		detail.findViewById(R.id.update_mp_btn).performClick();
		// The edit screen is started by the detail screen and comes up filled from the card the
		// detail screen loaded.
		CallingCardDetailEditActivity edit = AppHost.launch(AppHost.nextStarted(detail));
		EditText companyEdit = edit.findViewById(R.id.company_TV);
		assertEquals("星河科技有限公司", companyEdit.getText().toString());
		assertEquals("销售经理", ((EditText) edit.findViewById(R.id.postion_TV)).getText().toString());
		companyEdit.setText("星河网络有限公司");
		edit.findViewById(R.id.update_linkman).performClick();
		// The edit screen finishes only after the server has accepted the update, so waiting for
		// isFinishing also waits for the save.
		assertTrue(AppHost.idleUntil(edit::isFinishing));
		assertEquals("更新成功！", ShadowToast.getTextOfLatestToast());
		// Back on the detail, the notice and the edited card; a card opened afterwards loads too.
		shown.pause().resume();
		// The notice appears synchronously on resume, but the reloaded company name arrives only
		// after a new request, hence the wait on the next assertion.
		assertEquals("数据已经上传！", ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.idleUntil(() -> "星河网络有限公司".equals(company.getText().toString())));
		// A card can also be opened directly by passing its id as an int extra named innerId.
		TextView other = AppHost.<CallingCardDetailActivity>launch(new Intent(app, CallingCardDetailActivity.class).putExtra("innerId", 2)).findViewById(R.id.name_TV);
		assertTrue(AppHost.idleUntil(() -> "李华".equals(other.getText().toString())));

		// The server keeps the edit: the list opened again shows it.
		ListView again = AppHost.<CallingCardListActivity>launch(new Intent(app, CallingCardListActivity.class)).findViewById(R.id.listview);
		assertTrue(AppHost.idleUntil(() -> again.getChildCount() == 3));
		assertEquals("星河网络有限公司", ((TextView) again.getChildAt(0).findViewById(R.id.company_TV)).getText().toString());
	}

	@Test
	public void aCardIsCopiedToTheNewContactForm() throws Exception {
		CallingCardDetailActivity detail = AppHost.launch(new Intent(app, CallingCardDetailActivity.class).putExtra("innerId", 2));
		TextView name = detail.findViewById(R.id.name_TV);
		assertTrue(AppHost.idleUntil(() -> "李华".equals(name.getText().toString())));
		// The add button offers two choices: item 0 writes the card into the device contacts, item
		// 1 opens the add-and-edit form.
		detail.findViewById(R.id.add_linkman).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		List<ShadowContentResolver.InsertStatement> written = shadowOf(detail.getContentResolver()).getInsertStatements();
		// The inserts are checked by position: the test expects the name row as the second insert
		// and the phone row as the third, so any change to the insert order breaks these lookups.
		assertEquals("李华", written.get(1).getContentValues().getAsString(StructuredName.GIVEN_NAME));
		assertEquals("13900000002", written.get(2).getContentValues().getAsString(Phone.NUMBER));
		detail.findViewById(R.id.add_linkman).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent next = AppHost.nextStarted(detail);
		assertEquals(CallingCardAddAndEditActivity.class.getName(), next.getComponent().getClassName());
		// The form carries over the position field too, which the detail screen's assertions never
		// checked.
		CallingCardAddAndEditActivity form = AppHost.launch(next);
		assertEquals("李华", ((EditText) form.findViewById(R.id.name_TV)).getText().toString());
		assertEquals("13900000002", ((EditText) form.findViewById(R.id.mobilePhone_TV)).getText().toString());
		assertEquals("采购主管", ((EditText) form.findViewById(R.id.postion_TV)).getText().toString());
	}

	/** The host's camera: it focuses at once and takes a 640x480 landscape frame. */
	@Implements(Camera.class)
	public static class HostCamera extends ShadowCamera {
		/**
		 * The Camera being shadowed; it is handed back to the callbacks so they receive the same
		 * instance the screen opened.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Focus succeeds at once and on the caller's thread, so the screen's focus-then-shoot
			// path continues without waiting.
			callback.onAutoFocus(true, camera);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the jpeg callback is called; the shutter and raw callbacks are ignored. The
			// frame is an all-black 640x480 image encoded with the desktop ImageIO, which is
			// available because Robolectric runs on the JVM.
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", bos);
				jpeg.onPictureTaken(bos.toByteArray(), camera);
			} catch (java.io.IOException e) {
				// Encoding into memory is not expected to fail; the checked exception is wrapped
				// because the overridden method cannot declare it.
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	@Config(shadows = HostCamera.class)
	public void cameraCropIsAskedAsAnImageQuestion() throws Exception {
		// External storage is reported as mounted so the screen can write the picture it takes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CameraActivity page = AppHost.launch(new Intent(app, CameraActivity.class));
		SurfaceView preview = page.findViewById(R.id.preview_view);
		// Robolectric never creates a real surface, so surfaceCreated is fired by hand on every
		// registered callback to let the screen start its preview.
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The crop frame is found by type among the layout's children; if several match the last
		// one wins, and if none does, rect stays null and the next line fails with a
		// NullPointerException.
		ViewGroup layout = page.findViewById(R.id.camera_layout);
		RectView rect = null;
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof RectView) {
				rect = (RectView) layout.getChildAt(i);
			}
		}
		assertTrue(rect.isShown());
		// The screen draws the frame, then the user drags its corner to (30, 60).
		rect.draw(new Canvas(Bitmap.createBitmap(rect.getWidth(), rect.getHeight(), Bitmap.Config.ARGB_8888)));
		// A single move event to (30, 60) is enough to resize the frame; the expected width is the
		// view width less 60, so a 480-pixel-wide view would give 420.
		long now = SystemClock.uptimeMillis();
		rect.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 60, 0));
		assertEquals(rect.getWidth() - 60, rect.getmWidth());

		page.findViewById(R.id.take_picture_iv).performClick();
		// The shutter click runs through HostCamera synchronously, so the flipper has already
		// switched to its second child, the taken picture.
		assertEquals(1, ((ViewFlipper) page.findViewById(R.id.camera_flipper)).getDisplayedChild());
		ImageView picture = page.findViewById(R.id.token_picture);
		Bitmap crop = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// The crop is turned upright: its width follows the frame's height on screen.
		double scale = 640.0 / rect.getHeight();
		// Worked example: if the frame view is 320 high on screen, scale is 2, and a frame 200
		// wide gives a crop about 400 wide; the delta of 1 absorbs the truncation to int.
		assertEquals((int) (rect.getmWidth() * scale), crop.getWidth(), 1);
		assertEquals((int) (rect.getmHeight() * scale), crop.getHeight(), 1);

		// The application's live message list is held before confirming, and count is the size it
		// should reach once one message has been appended.
		List<MessageVO> msgs = app.getMessageVOs();
		int count = msgs.size() + 1;
		page.findViewById(R.id.camera_confirm_iv).performClick();
		assertTrue(page.isFinishing());
		// The new message is appended before its answer comes; a response status of "0" marks the
		// finished request.
		assertTrue(AppHost.idleUntil(() -> msgs.size() == count && "0".equals(msgs.get(count - 1).getResponseStatus())));
		MessageVO msg = msgs.get(count - 1);
		assertEquals("image", msg.getSearchWay());
		assertTrue(new File(msg.getLocalPath()).length() > 0);
	}

	@Test
	public void productColourAndSizeGoToTheCartAndImagesOpenInTheViewer() throws Exception {
		// The product payload as the detail screen reads it: images holds a JSON array serialised
		// as a string, while colors and sizes are real arrays; this mix has to be kept.
		JSONObject goods = new JSONObject().put("webSiteNum", "vancl").put("webSiteName", "凡客").put("webSiteUrl", "http://www.vancl.com/")
				.put("productNum", "T100").put("productName", "纯棉T恤").put("priceInfo", "<b>￥59</b>").put("currentPrice", 59.0)
				.put("brand", "凡客").put("productBrief", "100%棉")
				.put("images", new JSONArray().put(new JSONObject().put("imageUrl", "res/goods/t100_1.jpg"))
						.put(new JSONObject().put("imageUrl", "res/goods/t100_2.jpg")).toString())
				.put("colors", new JSONArray().put(new JSONObject().put("color", "白色").put("imageUrl", "res/goods/w.jpg").put("productNum", "T100-W"))
						.put(new JSONObject().put("color", "黑色").put("imageUrl", "res/goods/b.jpg").put("productNum", "T100-B")))
				.put("sizes", new JSONArray().put(new JSONObject().put("size", "M").put("sku", "T100-B-M"))
						.put(new JSONObject().put("size", "L").put("sku", "T100-B-L")));
		// The payload is wrapped twice: the extra is a JSON object whose resultJson field is the
		// product object as a string.
		GoodsDetailFanKeActivity page = AppHost.launch(new Intent(app, GoodsDetailFanKeActivity.class)
				.putExtra("detailResult", new JSONObject().put("resultJson", goods.toString()).toString()));
		LinearLayout attributes = page.findViewById(R.id.attribute);
		page.findViewById(R.id.purchase_btn).performClick();
		// Buying before a colour and a size are chosen is refused with a toast and adds nothing to
		// the cart.
		assertEquals("请选择商品颜色和大小！", ShadowToast.getTextOfLatestToast());
		choose(attributes.getChildAt(0), 1, "黑色");
		choose(attributes.getChildAt(1), 0, "M");
		// Choosing size M, buying, then switching to L and buying again puts two rows in the cart.
		page.findViewById(R.id.purchase_btn).performClick();
		choose(attributes.getChildAt(1), 1, "L");
		page.findViewById(R.id.purchase_btn).performClick();
		assertEquals("已加入购物车！", ShadowToast.getTextOfLatestToast());
		assertEquals(2, new CartDao(app).getCarts().size());
		CartVO cart = new CartDao(app).getCarts().get(0);
		// The first cart row is the one added last, with size L; its product number is the size's
		// sku, not the colour's productNum.
		assertEquals("T100-B-L", cart.getProductNum());
		assertEquals("color=黑色,size=L", cart.getDescription());
		assertEquals("T100-B-L", cart.getDescValue());
		assertEquals(59.0, cart.getGoodsPrice(), 0);

		Gallery images = page.findViewById(R.id.images_gallery);
		// Opening the second image shows its position over the image count as "2/2". The price
		// line is built from currentPrice 59.0, not from the priceInfo markup.
		images.performItemClick(null, 1, 1);
		ShowGoodsImageActivity viewer = AppHost.launch(AppHost.nextStarted(page));
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		assertEquals("纯棉T恤", ((TextView) viewer.findViewById(R.id.goodsName_tv)).getText().toString());
		assertEquals("￥59.0", ((TextView) viewer.findViewById(R.id.price_tv)).getText().toString());
	}

	/**
	 * Clicks an attribute row, picks entry which from the list in the newest dialog, then checks
	 * that the row now shows value; this relies on the row's click having opened that dialog.
	 */
	private static void choose(View row, int which, String value) {
		row.performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.typeList);
		shadowOf(list).performItemClick(which);
		assertEquals(value, ((TextView) row.findViewById(R.id.attr_value)).getText().toString());
	}

	@Test
	public void roleFileIsDownloadedOnce() throws Exception {
		// The role's zip file is saved under the application's root path in a role folder, keeping
		// the file name from filePath.
		JSONObject role = new JSONObject().put("imagePath", "res/roles/002/002.png").put("description", "我是小月，陪你聊天。")
				.put("filePath", "res/roles/002/002_normal.zip");
		RoleInfoActivity page = AppHost.launch(new Intent(app, RoleInfoActivity.class).putExtra("roleJobj", role.toString()));
		assertEquals("我是小月，陪你聊天。", ((TextView) page.findViewById(R.id.roleInfo_tv)).getText().toString());
		page.findViewById(R.id.download_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar progress = dialog.findViewById(R.id.download_sb);
		// The progress dialog closes itself once the download ends; a SeekBar at its maximum means
		// every byte was counted.
		assertTrue(AppHost.idleUntil(() -> !dialog.isShowing()));
		assertEquals(progress.getMax(), progress.getProgress());
		assertTrue(new File(app.rootPath, "role/002_normal.zip").length() > 0);
		// With the file already on disk, a second click only shows a toast and starts no new
		// download.
		page.findViewById(R.id.download_btn).performClick();
		assertEquals("已经下载", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareAppsHistoryButtonOpensTheFeed() throws Exception {
		ShareAppsActivity page = AppHost.launch(new Intent(app, ShareAppsActivity.class));
		assertEquals("地图", ((TextView) page.findViewById(R.id.viewPager).findViewById(R.id.img_1)).getText().toString());
		page.findViewById(R.id.viewPager).findViewById(R.id.img_2).performClick();
		page.findViewById(R.id.history_btn).performClick();
		assertTrue(page.isFinishing());
		// The history button finishes this screen and starts PositionsHistoryActivity in its
		// place.
		assertEquals(PositionsHistoryActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void yunServiceReportsTheDevicePosition() {
		// Permission, an enabled GPS provider and a last known fix together give the service a
		// position to read without any real location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// A helper an earlier test left behind would report to that test's application.
		LocationHelper.getInstance(app).removeLocationListener();

		// An empty downloadJarr gives the service nothing to download, so the test sees only its
		// location work.
		Intent intent = new Intent(app, YunService.class).putExtra("downloadJarr", "[]");
		ServiceController<YunService> service = Robolectric.buildService(YunService.class, intent).create().startCommand(0, 1);
		// location_state reaches 2 once a position has been reported; jd then holds the longitude
		// and wd the latitude, both as strings.
		assertTrue(AppHost.idleUntil(() -> app.location_state == 2));
		assertEquals("121.47", app.jd);
		assertEquals("31.23", app.wd);
		// Destroying the service ends its work before the next test starts.
		service.destroy();
	}
}

/*
 * Drives the main screen, which toggles between the normal home view (nowModel 0) and a
 * question/answer panel that slides in from the left (nowModel 1). changeModel hides or restores
 * the home widgets, pauses or restarts the video view, and refreshes the matching adapter once the
 * slide animation ends. The class also tracks the composer button's expanded state (bExp) with two
 * spin animations, closes the message popup, and builds the options menu. getViewFromPage assigns
 * only ivComposer and the question/answer views. view, the layouts, buttons, adapters,
 * popDialogGallery and videoPlayView are all dereferenced here, so they must be assigned before
 * changeModel, closePopWin or onWindowFocusChanged run.
 */
package com.dalmelio.paipaikan.page.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.cusview.ImagePlayView;
import com.dalmelio.paipaikan.adapter.common.HomePopWindowGalleryAdapter;
import com.dalmelio.paipaikan.adapter.common.HomePopWindowListViewAdapter;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.page.WebPageActivity;
import com.dalmelio.paipaikan.page.setting.AboutUsActivity;
import com.dalmelio.paipaikan.page.setting.CommonSetActivity;
import com.dalmelio.paipaikan.page.setting.RecommendRoleSetActivity;
import com.dalmelio.paipaikan.util.DialogUtil;
import com.dalmelio.paipaikan.util.FunctionUtil;
import com.dalmelio.paipaikan.view.PromptImageView;
import com.dalmelio.paipaikan.vo.MessageVO;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseMainActivity extends BaseActivity {
	
	/**
	 * 0 means the home view is showing and 1 means the question/answer panel is showing; only
	 * changeModel changes it.
	 */
	protected int nowModel=0;
	
	protected ListView quest_answer_lv;
	protected RelativeLayout quest_answer_layout;
	
	protected TextView appliction_help_tv;
	protected LinearLayout appliction_help_layout;
	
	protected TextView places_tv;
	protected LinearLayout places_layout;
	
	protected TextView myInfo_tv;
	protected LinearLayout myInfo_layout;
	
	protected TextView game_tv;
	protected LinearLayout game_layout;	
	protected ImageButton right_msg_btn;
	protected ProgressBar later_reply_progress;
	protected ImageButton game_btn;
	protected ImagePlayView videoPlayView;
	protected ImageButton right_function_btn;
	protected ImageView tradition_btn;
	protected ImageButton toMusic_btn;
	protected PromptImageView places_btn;
	protected PromptImageView personInfo_btn;
	
	protected Gallery popDialogGallery;
	protected ImageButton del_btn;
	
	protected View view;
	protected PopupWindow popWindow;
	
	protected MainActivity.ItemClickListener itemClickListener;
	protected HomePopWindowGalleryAdapter popDialogAdapter;
	protected HomePopWindowListViewAdapter listviewAdapter;
	
	/**
	 * True while the composer button counts as expanded. closeFun toggles it and
	 * hideTheCircleImageView resets it.
	 */
	protected boolean bExp=false;
	protected PromptImageView ivComposer;
	private RotateAnimation clockwiseAm;
	private RotateAnimation anticlockwiseAm;
	protected TextView warn_tv;
	
	protected boolean isSoftInput=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void getViewFromPage() {
		ivComposer=(PromptImageView)findViewById(R.id.ivComposer);
		
		// Two full turns (720 degrees) about the view's centre in 300 ms. The linear interpolator
		// keeps the speed constant.
		clockwiseAm = new RotateAnimation(0, +720,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		clockwiseAm.setDuration(300);
		LinearInterpolator lin = new LinearInterpolator();
		clockwiseAm.setInterpolator(lin);

		// The same spin in the opposite direction, used when the composer collapses.
		anticlockwiseAm = new RotateAnimation(0, -720,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anticlockwiseAm.setDuration(300);
		anticlockwiseAm.setInterpolator(lin);
		
		quest_answer_layout=(RelativeLayout)findViewById(R.id.quest_answer_layout);
		quest_answer_lv=(ListView)findViewById(R.id.quest_answer_lv);		
	}

	
	/**
	 * Toggles between the two modes. Entering the panel hides the home widgets and pauses the
	 * video. Leaving it restores them, and the music button comes back only when music playback is
	 * on.
	 */
	protected void changeModel(){
		if(nowModel==0){
			//问答 动画 
			view.setVisibility(View.GONE);
			myInfo_layout.setVisibility(View.GONE);
			appliction_help_layout.setVisibility(View.GONE);
			game_layout.setVisibility(View.GONE);
			places_layout.setVisibility(View.GONE);
			tradition_btn.setVisibility(View.GONE);
			toMusic_btn.setVisibility(View.GONE);
			nowModel=1;
			// The video is paused while the panel covers the home view and resumes only in the
			// leaving branch's animation end.
			videoPlayView.pause();
			//动画 init

			Animation animation=AnimationUtils.loadAnimation(context, R.anim.window_anim_left_show);
		
			quest_answer_layout.setVisibility(View.VISIBLE);
			quest_answer_layout.setAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					// After the slide-in, the list is refreshed and jumps to its last row so the
					// newest entry shows; with 8 rows it selects index 7.
					listviewAdapter.notifyDataSetChanged();
					quest_answer_lv.setSelection(listviewAdapter.getCount() - 1);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
		}else{
			// Leaving the panel is refused while roleInfo is null or lacks "roleNum". nowModel
			// stays 1 and nothing on screen changes.
			if(globalApplication.roleInfo==null) return;
			if(!globalApplication.roleInfo.has("roleNum")) return;
			
			view.setVisibility(View.VISIBLE);
			myInfo_layout.setVisibility(View.VISIBLE);
			appliction_help_layout.setVisibility(View.VISIBLE);
			
			game_layout.setVisibility(View.VISIBLE);
			places_layout.setVisibility(View.VISIBLE);
			tradition_btn.setVisibility(View.VISIBLE);
			if(globalApplication.isPlayMusic){
				toMusic_btn.setVisibility(View.VISIBLE);
			}else{
				toMusic_btn.setVisibility(View.GONE);
			}				
			nowModel=0;
			// Returning home also resets the application's action key to "normal".
			globalApplication.nowActionKey="normal";
			//动画 init
			
			Animation animation=AnimationUtils.loadAnimation(context, R.anim.window_anim_left_dismiss);
			
			animation.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation) {
					// Any delete buttons shown in the answer list are cleared before the home view
					// reappears, and the list is redrawn only when there were some.
					if(listviewAdapter.hasDelBtn()){
						listviewAdapter.clearDelBtn();
						listviewAdapter.notifyDataSetChanged();
					}
					// The video restarts and the popup gallery jumps to its last item once the
					// panel has slid away.
					videoPlayView.start();
					popDialogAdapter.notifyDataSetChanged();
					popDialogGallery.setSelection(popDialogAdapter.getCount()-1);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
			
			// The panel is hidden first and then given the dismiss animation.
			quest_answer_layout.setVisibility(View.GONE);
			quest_answer_layout.setAnimation(animation);
		}
	}

	@Override
	protected void initPage() {	
		super.initPage();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The adapter is reattached each time the window gains focus. In panel mode the video
			// is paused again and the list is scrolled back to its last row.
			quest_answer_lv.setAdapter(listviewAdapter);
			if (nowModel != 0) {
				videoPlayView.pause();
				quest_answer_lv.setSelection(listviewAdapter.getCount() - 1);
			}
		}
	}
	
	/**
	 * Acts only when expanded: it resets the icon and the flag without playing an animation.
	 */
	protected void hideTheCircleImageView() {
		if (bExp == true) {
			ivComposer.setImageResource(R.drawable.function_info);
			bExp = false;
		} 
	}
	
	/**
	 * Stops any sound and hides the delete button. If the popup is showing and messages exist, the
	 * message at the gallery's selected position gets updated flag "3" before the popup is
	 * dismissed. This relies on gallery positions matching indexes in getMessageVOs.
	 */
	protected void closePopWin(){
		globalApplication.stopSound();
		del_btn.setVisibility(View.GONE);		
		ArrayList<MessageVO> messageVOs=globalApplication.getMessageVOs();
		if(messageVOs!=null && messageVOs.size()!=0 && popWindow!=null  && popWindow.isShowing()){
			int pos=popDialogGallery.getSelectedItemPosition();
			MessageVO vo=globalApplication.getMessageVOs().get(pos);
			vo.setUpdatedFlag("3");
		}
		if (popWindow != null && popWindow.isShowing()) {
				popWindow.dismiss();
		}
	}
	
	
	/**
	 * Toggles bExp. Expanding spins clockwise and collapsing spins anticlockwise. Both branches
	 * set the same icon, so only the spin shows the change.
	 */
	protected void closeFun() {

		if (bExp == false) {
			ivComposer.startAnimation(clockwiseAm);
			ivComposer.setImageResource(R.drawable.function_info);
			bExp = true;
		} else {

			ivComposer.startAnimation(anticlockwiseAm);
			ivComposer.setImageResource(R.drawable.function_info);
			bExp = false;
		}
	}
	
	
	/******************************************************************************/
	/**菜单事件处理**/
	/******************************************************************************/
    public boolean onCreateOptionsMenu(Menu menu) {
        // Six items with ids Menu.FIRST+1 to +6, matching the cases in onOptionsItemSelected. The
        // first three share group Menu.FIRST and the rest use Menu.NONE.
        menu.add(Menu.FIRST,Menu.FIRST+1,1,"角色场景").setIcon(R.drawable.setting_role); 
        menu.add(Menu.FIRST,Menu.FIRST+2,2,"使用帮助").setIcon(R.drawable.setting_function);
        menu.add(Menu.FIRST,Menu.FIRST+3,3,"关于我们").setIcon(R.drawable.add_friend);
        menu.add(Menu.NONE,Menu.FIRST+4,4, "软件升级").setIcon(R.drawable.soft_update); 
        menu.add(Menu.NONE,Menu.FIRST+5,5,"我的设置").setIcon(R.drawable.my_setting); 
        menu.add(Menu.NONE,Menu.FIRST+6,6,"退出程序").setIcon(R.drawable.del); 
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){
    	case Menu.FIRST+1:
    		startActivity(new Intent(context, RecommendRoleSetActivity.class));
    		break;
    	case Menu.FIRST+2: 
    		// The help page address is wrapped in JSON under "resultUrl" and passed to
    		// WebPageActivity as the string extra "allJsonResult".
    		JSONObject allJsonResult = new JSONObject();
    		try {
    			allJsonResult.put("resultUrl", globalApplication.serverUrl+"home/user/mobileHelp.jsp");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(context, WebPageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("allJsonResult", allJsonResult.toString());
			intent.putExtras(bundle);
			startActivity(intent);
			break;
    	case Menu.FIRST+3: 
    		startActivity(new Intent(context, AboutUsActivity.class));
    		break;
    	case Menu.FIRST+4:
    		// A false result from the version check is reported with a toast saying the app is
    		// already the latest version.
    		boolean isNew = FunctionUtil.checkVersion(BaseMainActivity.this,
    				globalApplication.serverUrl,
    				globalApplication.getInt("currentVersionCode"),
    				globalApplication.getString("updateTips"),
					null);
    		if (!isNew) {
    			Toast.makeText(context, "当前已经是最新版", Toast.LENGTH_SHORT).show();
    		}
    		break;
    	case Menu.FIRST+5:
    		startActivity(new Intent(context, CommonSetActivity.class));
    		break;
    	case Menu.FIRST+6: 
    		DialogUtil.exitHomeNoTip(context, globalApplication, true);
    		break;
    	}
		// Returns false even for handled items, so the selection is reported as not consumed.
		return false;
    }

}

/*
 * Adds to a base activity a sort bar that drops down from the title, a tips bar, and a search box
 * that slides in place of the filter layout. getViewFromPage looks up the views by id, and
 * initTopBottomView fills the title, sort labels and tips from a JSON response. setEvent attaches
 * the click handlers. The title toggles the sort bar only after initTopBottomView has tagged it.
 * Sort and search clicks end in sortEvent and searchEvent, which do nothing here and are meant to
 * be overridden. initTopBottomView and setEvent use the fields, so getViewFromPage has to run
 * before them.
 */
package com.dalmelio.paipaikan.page.base;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;
import com.dalmelio.paipaikan.util.IntentUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTopBottomActivity extends BaseControlActivity{

	/**
	 * The title click shows and hides this bar, and it is hidden after any sort choice.
	 */
	protected View sort_bar;
	protected Button sort_condition_one;
	protected Button sort_condition_two;
	protected Button sort_condition_three;
	
	/**带动画的条件布局*/
	protected RelativeLayout condition_bar;
	/**带动画的条件布局的提示*/
	protected TextView condition_tips;
	/**带动画的条件布局的跳转按钮*/
	protected TextView to_condition_search_btn;
	/**带动画的条件布局的搜索按钮*/
	protected TextView condition_search_btn;
	/**带动画的条件布局的搜索关键字输入框*/
	protected EditText condition_search_et;
	/**
	 * setConditionState slides condition_layout and search_layout against each other, choosing the
	 * direction from whether search_layout is VISIBLE.
	 */
	protected LinearLayout condition_layout;
	protected RelativeLayout search_layout;
	/**
	 * Shown only when the response carries tipsObj, which marks the tips text as clickable.
	 */
	private ImageView clickable_iv;
	
	protected ImageButton showCondition_btn;
	/**
	 * Set to true when showCondition_btn brings condition_bar back.
	 */
	protected boolean isconditionBarShow=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void getViewFromPage() {
		super.getViewFromPage();
		// findViewById returns null for ids missing from the current layout, which is why later
		// code checks several of these fields for null.
		sort_bar=findViewById(R.id.sort_bar);
		sort_condition_one = (Button) findViewById(R.id.sort_condition_one);
		sort_condition_two = (Button) findViewById(R.id.sort_condition_two);
		sort_condition_three = (Button) findViewById(R.id.sort_condition_three);
		condition_bar=(RelativeLayout) findViewById(R.id.condition_bar);
		if(condition_bar!=null){
			condition_bar.setBackgroundResource(R.drawable.store_item_bg);
		}
		condition_tips=(TextView) findViewById(R.id.condition_tips);
		to_condition_search_btn=(TextView) findViewById(R.id.to_condition_search_btn);
		condition_search_btn=(TextView) findViewById(R.id.condition_search_btn);
		condition_search_et=(EditText) findViewById(R.id.condition_search_et);
		condition_layout=(LinearLayout) findViewById(R.id.condition_layout);
		search_layout=(RelativeLayout) findViewById(R.id.search_layout);
		
		clickable_iv=(ImageView) findViewById(R.id.clickable_iv);
		showCondition_btn=(ImageButton) findViewById(R.id.showCondition_btn);
	}
	/**
	 * Does nothing for a null response. If "pageJson" is missing or is not an object, pageJson
	 * stays null and the title gets no tag.
	 */
	protected void initTopBottomView(final JSONObject resJson) {
		if (resJson != null) {
			JSONObject pageJson=null;
			try {
				if(resJson.has("pageJson")){
					pageJson=resJson.getJSONObject("pageJson");
				}else{
					pageJson=null;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// The tag "yes" is what makes the title click toggle sort_bar. If sortName2 is
			// missing, the caught exception leaves button one relabelled while buttons two and
			// three keep their layout text.
			if (pageJson != null && !pageJson.isNull("sortName1")) {
				title.setTag("yes");
				title.setText(titleStr);
				try {
					sort_condition_one.setText(ComUtil.setTextViewColor(pageJson.getString("sortName1")));
					sort_condition_two.setText(ComUtil.setTextViewColor(pageJson.getString("sortName2")));
					sort_condition_three.setText(ComUtil.setTextViewColor(pageJson.getString("sortName3")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A null tag makes the title click a no-op, so pages without sort names have no
				// sort bar.
				title.setTag(null);
				title.setText(titleStr);
			}
			
			String tips=null;
			try {
				if(resJson.has("tips")){
					tips=resJson.getString("tips");
				}else{
					// Both a missing key (giving "") and a failed read (leaving null) count as
					// empty below and hide condition_bar.
					tips="";
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (!TextUtils.isEmpty(tips)) {
				condition_tips.setText(tips);
			} else {
				if(condition_bar!=null){
					condition_bar.setVisibility(View.GONE);
				}
			}
			// The listener is attached whenever the key exists. If tipsObj is not an object, the
			// caught exception leaves jobj empty, and "{}" is passed on.
			if(resJson.has("tipsObj")){
				if(clickable_iv!=null){
					clickable_iv.setVisibility(View.VISIBLE);
				}
				condition_tips.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONObject jobj = new JSONObject();
						try {
							if (resJson.has("tipsObj")) {
								jobj = resJson.getJSONObject("tipsObj");
							} else {
								jobj = new JSONObject();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						IntentUtil.startIntentBySkip(context, jobj.toString());
					}
				});
			}else{
				if(clickable_iv!=null){
					clickable_iv.setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	protected void setEvent() {
		super.setEvent();
		// Brings condition_bar back and hides this button.
		if (showCondition_btn != null) {
			showCondition_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					isconditionBarShow=true;
					showCondition_btn.setVisibility(View.GONE);
					condition_bar.setVisibility(View.VISIBLE);
				}
			});
		}
		
		// INVISIBLE is treated like GONE, so a hidden bar is always reopened as VISIBLE.
		title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = title.getTag();
				if (tag != null) {
					if (sort_bar.getVisibility() == View.GONE || sort_bar.getVisibility() == View.INVISIBLE) {
						sort_bar.setVisibility(View.VISIBLE);
					}else{
						sort_bar.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// Each sort button marks itself pressed and the other two normal, closes sort_bar, and
		// passes its current label text to sortEvent.
		if (sort_condition_one != null) {
			sort_condition_one.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sort_condition_one.setBackgroundResource(R.drawable.sort_btn_pressed);
					sort_condition_two.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_condition_three.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_bar.setVisibility(View.GONE);
					String text = sort_condition_one.getText().toString();
					sortEvent(text);
				}
			});
		}
		if (sort_condition_two != null) {
			sort_condition_two.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sort_condition_one.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_condition_two.setBackgroundResource(R.drawable.sort_btn_pressed);
					sort_condition_three.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_bar.setVisibility(View.GONE);
					String text = sort_condition_two.getText().toString();
					sortEvent(text);
				}
			});
		}
		if (sort_condition_three != null) {
			sort_condition_three.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sort_condition_one.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_condition_two.setBackgroundResource(R.drawable.sort_btn_normal);
					sort_condition_three.setBackgroundResource(R.drawable.sort_btn_pressed);
					sort_bar.setVisibility(View.GONE);
					String text = sort_condition_three.getText().toString();
					sortEvent(text);
				}
			});
		}
		
		
		
		// Swaps the layouts and raises the keyboard on the keyword field.
		if (to_condition_search_btn != null) {
			to_condition_search_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setConditionState();
					showSoftInput(condition_search_et);
				}
			});
		}
		if(condition_search_btn!=null){
			condition_search_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The layouts swap back and the keyboard closes even when the keyword is
					// empty, in which case only a toast is shown and searchEvent is not called.
					setConditionState();
					hiddenSoftInput(condition_search_et);
					String keyword = condition_search_et.getText().toString();
					if (TextUtils.isEmpty(keyword)) {
						Toast.makeText(context, "请输入关键字查询", Toast.LENGTH_SHORT).show();
					} else {
						searchEvent(keyword);
					}
				}
			});
		}
	}
	/**设置条件布局的状态改变方法*/
	private void setConditionState(){
		// Slide distance is the bar width minus the button width. For example, 1080 − 200 gives
		// 880 pixels. Before layout both widths are 0, so the offset is 0 and nothing visibly
		// moves.
		int offset=condition_bar.getWidth()-to_condition_search_btn.getWidth();
		// With an offset of 880, the search box slides from 0 to −880 while the filter layout
		// slides in from +880 to 0. The else branch plays the mirror image.
		if(search_layout.getVisibility()==View.VISIBLE){
			//隐藏搜索框;
			TranslateAnimation translateAnimation = new TranslateAnimation(
		            Animation.ABSOLUTE, 0,Animation.ABSOLUTE, -offset,
		            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		    // Both halves of each swap use the same 400 ms, so the two layouts move together.
		    translateAnimation.setDuration(400);
			search_layout.startAnimation(translateAnimation);
			search_layout.setVisibility(View.GONE);
			//显示条件筛选
			TranslateAnimation translateAnimation2 = new TranslateAnimation(
		            Animation.ABSOLUTE, offset,Animation.ABSOLUTE, 0,
		            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		    translateAnimation2.setDuration(400);
			condition_layout.startAnimation(translateAnimation2);
			condition_layout.setVisibility(View.VISIBLE);
		}else{
			//显示搜索框
			TranslateAnimation translateAnimation = new TranslateAnimation(
		            Animation.ABSOLUTE, -offset,Animation.ABSOLUTE, 0,
		            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		    translateAnimation.setDuration(400);
			search_layout.startAnimation(translateAnimation);
			search_layout.setVisibility(View.VISIBLE);
			//隐藏条件筛选
			TranslateAnimation translateAnimation2 = new TranslateAnimation(
		            Animation.ABSOLUTE, 0,Animation.ABSOLUTE, offset,
		            Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		    translateAnimation2.setDuration(400);
			condition_layout.startAnimation(translateAnimation2);
			condition_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Empty hook that receives the tapped button's label.
	 */
	protected void sortEvent(String sortName) {
	}

	/**
	 * Empty hook that is called only with a non-empty keyword.
	 */
	protected void searchEvent(String keyword) {
	}
	
	private void showSoftInput(EditText editText) {
		// Focus is requested first because the input method attaches to the focused view.
		editText.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editText, 0);
	}
	private void hiddenSoftInput(EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hiding works through the field's window token, so the field must be attached to a
		// window.
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}

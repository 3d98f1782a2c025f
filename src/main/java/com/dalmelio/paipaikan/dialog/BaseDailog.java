/*
 * Base dialog whose window is sized to its content and placed near the top centre, with a close
 * button that cancels it. Subclasses set their content view, then call setUpViews, which runs
 * getViewFromPage, initPage and setEvent in that order. Overrides should call super so close_btn
 * is found before its listener is attached.
 */
package com.dalmelio.paipaikan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;

import com.dalmelio.paipaikan.page.R;

public class BaseDailog extends Dialog {

	protected Context context;

	
	private  ImageButton close_btn;
	
	public BaseDailog(Context context) {
		super(context,R.style.Theme_CustomDialog);
		this.context = context;
		Window window = getWindow();
        LayoutParams wl = window.getAttributes();
        wl.height = LayoutParams.WRAP_CONTENT;
        wl.width = LayoutParams.WRAP_CONTENT;
        // This offset is in raw pixels, so its visible size changes with screen density.
        wl.y = 80;
        window.setAttributes(wl);
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    window.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Order matters because setEvent uses close_btn, which only getViewFromPage assigns; running
	 * setEvent first would throw a NullPointerException.
	 */
	protected void setUpViews() {
		getViewFromPage();
		initPage();
		setEvent();
	}
	
	protected void getViewFromPage(){
		close_btn=(ImageButton)this.findViewById(R.id.close_btn);
	}
	
	protected void initPage() {
	}
	
	protected void setEvent() {
		close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

}

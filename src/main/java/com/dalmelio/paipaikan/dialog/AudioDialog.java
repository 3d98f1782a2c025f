/*
 * Shows a small dialog, sized to its content, near the top centre of the screen, with an icon that
 * shows a volume level passed to setVoice. The constructor sets the window size and position.
 * onCreate inflates the layout and looks up the icon view, so setVoice must only be called after
 * the dialog has been created, or voiceIV is still null.
 */
package com.dalmelio.paipaikan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.ComUtil;

public class AudioDialog extends Dialog{
	
	/**  
	 * 语音音量图标切换 
	 */
	private ImageView voiceIV;
	

	public AudioDialog(Context context) {
		super(context,R.style.Theme_CustomDialog);
		Window window = getWindow();
        LayoutParams wl = window.getAttributes();
        wl.height = LayoutParams.WRAP_CONTENT;
        wl.width = LayoutParams.WRAP_CONTENT;
        // The 70 dip offset is converted to pixels so the gap below the top edge has the same
        // physical size at every screen density; y counts from the top because the gravity is TOP.
        wl.y = ComUtil.convertDip2Px(context, 70);
        window.setAttributes(wl);
        window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    window.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_audio_toast);
		voiceIV = (ImageView) findViewById(R.id.voice);
	}
	
	/**
	 * 设置音量
	 * @param voice
	 */
	public void setVoice(int voice){
		// Maps the level onto five icons: up to 10 gives voice1, 11–30 voice2, 31–50 voice3, 51–70
		// voice4, and above 70 voice5. For example, 45 fails the first three tests and matches the
		// 30–50 band.
		if (voice<=10) {
			voiceIV.setImageResource(R.drawable.voice1);
		}
		else if (voice>=90) {
			voiceIV.setImageResource(R.drawable.voice5);
		}
		else if (voice>10&& voice<=30) {
			voiceIV.setImageResource(R.drawable.voice2);
		}
		else if (voice>30&& voice<=50) {
			voiceIV.setImageResource(R.drawable.voice3);
		}
		else if (voice>50&& voice<=70) {
			voiceIV.setImageResource(R.drawable.voice4);
		}
		else if (voice>70&& voice<=90) {
			voiceIV.setImageResource(R.drawable.voice5);
		}
	}
	
	
}

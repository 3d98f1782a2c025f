/*
 * Blinks a TextView background between two resources. A worker thread sends messages that
 * alternate between the prompt and original ids, and a Handler sets each id as the background on
 * the looper of the thread that built the view. setPromptRes must give both ids before start, and
 * stop ends the loop after the current cycle.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 一个TextView闪动提示
 *
 */
public class PromptTextView extends TextView{

	private int originalResId;//初始化的ResId
	private int promptResId;//提示的ResId
	
	private volatile boolean isRun=false;//是否正在运行 标志
	private volatile Thread blinkThread;//当前闪动线程
	
	
	public PromptTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	
	/**
	 * 设置提示和原始的资源
	 * @param promptResId
	 * @param originalResId
	 */
	public void setPromptRes(int promptResId,int originalResId)
	{
		this.originalResId=originalResId;
		this.promptResId=promptResId;
	}
	
	
	
	/**
	 * The resource id travels in msg.what, so the worker thread only sends messages and never
	 * touches the view.
	 */
	Handler handler=new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			setBackgroundResource(msg.what);
			return false;
		}
	});
	
	
	/**
	 * 启动闪动
	 */
	public void start()
	{
		//有设置资源文件且当前没启动线程
		if(originalResId>0&&promptResId>0&&!isRun)
		{
			
			isRun=true;
			blinkThread=new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The identity check ends an older thread that a later start has replaced.
					// Each cycle shows the prompt for 200 ms and the original for 300 ms, so a
					// thread's last message is always the original id.
					while(isRun&&blinkThread==Thread.currentThread())
					{	
											
						//发送转换提示的信息
						handler.sendEmptyMessage(promptResId);
						
						//睡眠
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {}
						
						//发送转换为原图的信息
						handler.sendEmptyMessage(originalResId);
						
						
						//睡眠
						try {Thread.sleep(300);} catch (InterruptedException e) {}
					}
				}
			});
			blinkThread.start();
		
		}
	}
	
	/**
	 * 停止动画
	 */
	public void stop()
	{
		isRun=false;
	}
	
	
}

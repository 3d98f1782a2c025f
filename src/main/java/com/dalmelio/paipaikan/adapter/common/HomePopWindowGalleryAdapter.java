/*
 * Drives a Gallery over the message list held by GlobalApplication, reading and changing that list
 * in place. Older messages are paged in from MessageDao and inserted at the front. Messages with
 * status 1 are set to 2 and saved as they are shown, and del removes a message from disk, list and
 * database. notifyDataSetChanged switches between an empty look (gray background, warning text)
 * and a filled one before refreshing.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.dao.MessageDao;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.vo.MessageVO;

import java.util.ArrayList;

import org.json.JSONObject;

public class HomePopWindowGalleryAdapter extends BaseAdapter{
	
	/**
	 * Next history page to request. It starts at 1 and grows by one for each non-empty page, with
	 * pageCount messages asked for per page.
	 */
	protected int pageIndex = 1;
	protected int pageCount = 5;
	protected int currentPageCount = -1;
	private TextView warn_tv;
	Toast toast;
	private Gallery gallery;
	private ViewCache viewCache = null;
	private Context context;
	private MessageDao dao;
    private GlobalApplication globalApplication;
	
	public HomePopWindowGalleryAdapter(Context context,Gallery gallery,TextView warn_tv) {
		this.context = context;
		this.gallery = gallery;
		this.warn_tv = warn_tv;
		dao = new MessageDao(context);
		// The dao and application must be set before getNextPage, which uses both. With an empty
		// list, the first history page loads without the "no more data" toast.
		globalApplication = (GlobalApplication) context.getApplicationContext();
		int count = globalApplication.getMessageVOs().size();
		if(count == 0){
			gallery.setBackgroundResource(R.drawable.gray_dialog_bg);
			//展示历史数据
			getNextPage(false);
		}
	}
	
	private class ViewCache {
		public TextView ask_tv;
		public TextView answer_tv;
		public RelativeLayout answer_layout;
		public ImageView tag_img;
		public ImageView ask_search_ibtn;
		public ImageView ask_way;
	}
	
	
	public void notifyDataSetChanged() {
		int count = globalApplication.getMessageVOs().size();
		if(count == 0){
			gallery.setBackgroundResource(R.drawable.gray_dialog_bg);
			warn_tv.setVisibility(View.VISIBLE);
		}else{
			gallery.setBackgroundResource(android.R.color.transparent);
			warn_tv.setVisibility(View.GONE);
		}
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup p) {
		MessageVO msg = null;
		// Any lookup failure, such as a position past the end of the list, leaves msg null, and
		// the view is returned with its previous content.
		try {
			msg = globalApplication.getMessageVOs().get(position);
					
		} catch (Exception e) {
		}
		if (convertView == null) {
			viewCache = new ViewCache();
			convertView = LayoutInflater.from(context).inflate(R.layout.home_popwindow_item, null);
			viewCache.ask_tv = (TextView) convertView.findViewById(R.id.ask_tv);
			viewCache.answer_tv = (TextView) convertView.findViewById(R.id.answer_tv);
			viewCache.answer_layout = (RelativeLayout)convertView.findViewById(R.id.answer_layout);
			viewCache.tag_img = (ImageView) convertView.findViewById(R.id.tag_img);
			viewCache.ask_search_ibtn = (ImageView) convertView.findViewById(R.id.ask_search_ibtn);
			viewCache.ask_way = (ImageView) convertView.findViewById(R.id.ask_way);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		if (msg != null) {
			viewCache.ask_tv.setText(msg.getAsk());
			if (msg.getSearchWay().equals("speech")) {
				viewCache.ask_way.setVisibility(View.VISIBLE);
				viewCache.ask_way.setTag("speech");
			} else if (msg.getSearchWay().equals("image")) {
				viewCache.ask_way.setVisibility(View.VISIBLE);
				viewCache.ask_way.setImageResource(R.drawable.ask_image);
				viewCache.ask_way.setTag("image");
			}
			String resJsonString = msg.getResJson();
			String skip=null;
			// Unparsable result JSON leaves skip null, so the row gets the no-skip background.
			try {
				JSONObject jobj5 = new JSONObject(resJsonString);
				skip = jobj5.has("skip") ? jobj5.getString("skip") : null;
				if(jobj5.has("searchUrl")){
					viewCache.ask_search_ibtn.setVisibility(View.VISIBLE);
					viewCache.ask_tv.setPadding(viewCache.ask_tv.getPaddingLeft(), 0, viewCache.ask_tv.getPaddingRight()+10, 0);
				}
			} catch (Exception e) {
			}
			if(TextUtils.isEmpty(skip)){
				viewCache.answer_layout.setBackgroundResource(R.drawable.answer_noskip_bg);
			}
			viewCache.answer_tv.setText(msg.getAnswer());
			
			
			// With one message the side tag is hidden; otherwise the first message shows tag_left
			// and the last shows tag_right.
			if (getCount() == 1) {
				viewCache.tag_img.setVisibility(View.GONE);
			} else {
				if(position == 0){
					viewCache.tag_img.setImageResource(R.drawable.tag_left);
				}else if(position == getCount() - 1){
					viewCache.tag_img.setImageResource(R.drawable.tag_right);
				}
			}
			if(1 == msg.getStatus()){
				globalApplication.getMessageVOs().get(position).setStatus(2);
				dao.updateStatusessage(msg);
				
			}
			
		}
		return convertView;
	}
	/**
	 * position must be msg's index in the shared list. notifyDataSetChanged comes after the
	 * removal, so its empty-state check reads the shortened list.
	 */
	public void del(MessageVO msg, int position) {
		FileUtils.deleteFile(msg.getLocalPath());
		globalApplication.getMessageVOs().remove(position);
		
		dao.deleteMessage(msg.getLocalMsgNum());
		notifyDataSetChanged();
		if (toast == null) {
			toast = Toast.makeText(context, "删除成功!", 0);
			toast.show();
		}else{
			toast.cancel();
		}
	}

	
	public void getNextPage(boolean hintDATA) {
		// lastId anchors paging: when it is 0 and a page arrives, the first returned message's
		// inner id is stored through put, so later pages use the same anchor.
		Integer lastId = globalApplication.getInt("lastId");
		ArrayList<MessageVO> msgs = dao.getMessageList(globalApplication.target,
				pageIndex, pageCount,lastId);
		
		currentPageCount = msgs != null && msgs.size() > 0 ? msgs.size() : 0;
		if(currentPageCount > 0 && lastId == 0 ){
			lastId = msgs.get(0).getInnerId();
			globalApplication.put("lastId", lastId);
		}
		if(msgs != null){
			int size = msgs.size();
			if(0 != size){
				// With msgs [A, B, C], the loop inserts C at 0, B at 1 and A at 2, giving [C, B,
				// A, old...]. setSelection(size - 1) then selects A, the entry next to the
				// previous first one.
				for (int i = 0; i < size; i++) {
					// 以倒序插入到列表前部
					MessageVO mv = msgs.get(size-i-1);
					mv.getResponseStatus().equals("-1");
					// Loaded history gets status 0, so getView does not rewrite it the way it
					// rewrites status 1.
					mv.setStatus(0);
					globalApplication.getMessageVOs().add(i,mv);
				}

				pageIndex ++;
				notifyDataSetChanged();
				gallery.setSelection(size -1);
				return;	
			}
		}
		// Also reached when the dao returns null or an empty page. pageIndex is left unchanged, so
		// the same page is requested next time.
		if(hintDATA)
		Toast.makeText(context, "没有历史数据了", 0).show();
		// 如果没有东西也刷新数据
		notifyDataSetChanged();
	}
	

	@Override
	public int getCount() {
		return globalApplication.getMessageVOs() != null ? globalApplication.getMessageVOs().size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}

/*
 * Base for a paged list that loads more rows when scrolled to the bottom. It adds a footer with a
 * progress text to listview, which must already be assigned when the footer is added. At the end
 * of the list it either asks the subclass for the next page through loadData(false) or marks the
 * list as finished. Nothing here clears isLoadding or sets currentPageCount, so subclasses must do
 * both after each load.
 */
package com.dalmelio.paipaikan.page.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;

public abstract class BaseSimpleListActivity extends BaseControlActivity{
	
	protected int pageIndex=1;
	protected int pageCount=10;
	/**
	 * -1 until a load reports its size; it is compared with pageCount to detect the last page.
	 */
	protected int currentPageCount=-1;

	protected ListView listview;
	protected View pageView;
	private TextView progressText;
	protected int test=0;
	
	protected boolean isLoadding=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void getViewFromPage() {		
		super.getViewFromPage();	
		pageView = this.getLayoutInflater().inflate(R.layout.common_list_view_foot2, null);
		listview.addFooterView(pageView);
		progressText = (TextView)pageView.findViewById(R.id.progressText);
	}

	@Override
	protected void initPage(){
		super.initPage();
	}
	
	
	@Override
	protected void setEvent(){
		super.setEvent();
		
		listview.setOnScrollListener(new android.widget.AbsListView.OnScrollListener(){
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				//已经滚动到最后一行
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					if(isLoadding){
						return;
					}else{
						isLoadding=true;
					}
					// A short page means there are no more pages. For example, with pageCount 10
					// and currentPageCount 4 the footer reads "加载完成" (load complete). With 1 or
					// fewer rows, including the initial -1, the footer is hidden. isLoadding stays
					// true, so later scrolls do nothing.
					if(currentPageCount<pageCount){//不足一页了
						isLoadding=true;
						if(currentPageCount<=1){
							pageView.setVisibility(View.GONE);
						}else{
							progressText.setText("加载完成");
						}
					}else{						
						// The page number is advanced before loadData runs, so the subclass sees
						// the page to fetch.
						pageIndex++;
						loadData(false);
					}				
				}
				
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
			}
		});
	}
	
	/**
	 * Implemented by subclasses to fetch the page at pageIndex; the scroll handler passes false.
	 */
	protected abstract void loadData(Object...arg0);

}

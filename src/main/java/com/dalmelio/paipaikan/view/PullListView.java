/*
 * A ListView whose header holds a cover image that stretches while the user drags down from the
 * top of the list, then springs back on release. init inflates the header, can nest two layouts
 * named by styled attributes, and measures the header to get its resting bottom. onTouchEvent
 * compares the header's current bottom with that value to decide when a pull starts. pullDown
 * grows the image by the drag distance and notifies the listener, and recoverHeaderView restores
 * the height. A downPullStartY of -1 means no start point yet, and isRun marks an active pull.
 */
package com.dalmelio.paipaikan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.BitmapUtil;
import com.dalmelio.paipaikan.util.FileUtils;

/**
 * 下拉ListView 显示封面
 *
 */
public class PullListView extends ListView{
	
	
	private int headerViewId=0;//设置HeaderView的Id
	private int headerBottomViewId=0;//有设置底部的          
	
    private ViewGroup mHeaderView;  
    //最大可下拉的高度
    private int maxHeaderHeight = 300;

    
    private ImageView list_top_bg;//图片
    
    
    /**
     * 封面图片的 bg.getLayoutParams对象,
     * bg.setLayoutParams才会有效
     */
    private ViewGroup.LayoutParams list_top_bg_lp; 
    /**
     * Image height taken from the inflated layout. Pull distances are added to it, and it is
     * restored on release.
     */
    private int list_top_bg_h;
    
    
    //可以下拉的限制高度
    private int criticalHeight;
    
    //拉动动画是否执行  
    private boolean isRun=false;
    
    //按下时的Y轴坐标 //移动一段距离的Y轴坐标
    private double downPullStartY = -1, preDownPullDistance = 0;
      
    private PullDownListener pullDownListener;//创建下拉监听器
    
    private  RelativeLayout addFirstView_layout,firstView_bottom;//ListView 的第一个Item layout
    
    private GlobalApplication globalApplication;
    private Context context;
    
    public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
    
    
    /**
     * 设置下拉监听器
     * @param pullDownListener
     */
    public void setPullDownListener(PullDownListener pullDownListener)
    {
    	this.pullDownListener=pullDownListener;
    }
    

	/**
     * 初始化
     */
    private void init(Context context, AttributeSet attrs) {
   
    	this.context=context;
    	globalApplication=(GlobalApplication) context.getApplicationContext();
    	
    	//获取attrs文件中的设置
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.myListView);
        // Indexes 0 and 1 of the styleable give the body and bottom layouts, where 0 means none.
        // recycle must come after the reads.
        headerViewId = a.getResourceId(0, 0);
        headerBottomViewId = a.getResourceId(1, 0);
        a.recycle();
    	
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as parent, but without attaching, gives the layout params the list
        // expects; addHeaderView adds the view later.
        mHeaderView = (ViewGroup) mInflater.inflate(R.layout.mylistview_first_item, this, false);
        
        list_top_bg=(ImageView) mHeaderView.findViewById(R.id.list_top_bg);
        
        addFirstView_layout=(RelativeLayout) mHeaderView.findViewById(R.id.addFirstView_layout);
        
        
        firstView_bottom=(RelativeLayout) mHeaderView.findViewById(R.id.firstView_bottom);
        
        if(headerViewId > 0){
            addFirstView_layout.addView(mInflater.inflate(headerViewId, this, false));
        }
        
        if(headerBottomViewId>0)
        {
        	firstView_bottom.addView(mInflater.inflate(headerBottomViewId, this,false));
        }
        
        this.addHeaderView(mHeaderView);

        // The header is measured before any layout pass, so criticalHeight is its natural height.
        // The touch code treats a header bottom equal to it as resting and not stretched.
        measureView(mHeaderView);
        
        //可下拉的临界高度
        this.criticalHeight = mHeaderView.getMeasuredHeight();
        
        
        list_top_bg_lp=list_top_bg.getLayoutParams();
        list_top_bg_h=list_top_bg_lp.height;
        
        
    }


	/**
     * 设置被下拉View的 背景(判断路径或资源文件)
     */
    public void setHeaderBg(String headPath) {
    	if(TextUtils.isEmpty(headPath)) return;
		
		//如果是设置资源文件
		if(headPath.startsWith("resId:")&&headPath.length()>6)
		{
			
			int resId=Integer.parseInt(headPath.substring(6));
			
			// The cap follows the image's aspect ratio at the view's measured width. A 720x480
			// image in a 1080-wide view gives 480*1080/720 = 720, and integer division truncates.
			int[] whQuestion=BitmapUtil.getBitmapWidthHeight(context, resId);
			
			//按图片比例改变可下拉的最大高度
			
			maxHeaderHeight=(whQuestion[1]*list_top_bg.getMeasuredWidth()/whQuestion[0]);
			list_top_bg.setImageResource(resId);
			
			
		}
		else if(headPath.startsWith(globalApplication.rootPath)&&FileUtils.isFileExsit(headPath))
		{	
			Bitmap bitmap=BitmapFactory.decodeFile(headPath);
			// A file that is not a picture leaves the header as it is.
			if(bitmap==null) return;
			int[] whQuestion=new int[]{bitmap.getWidth(),bitmap.getHeight()};
			
			maxHeaderHeight=(whQuestion[1]*list_top_bg.getMeasuredWidth()/whQuestion[0]);
			list_top_bg.setImageBitmap(bitmap);
		}
		else
		{
			// On this path maxHeaderHeight keeps its previous value.
			BitmapUtil.initImageView(context,globalApplication.rootPath,globalApplication.serverUrl,headPath, list_top_bg,R.drawable.myinfo_bg);
		}
		
	}

   
    /**触摸事件监听器 松开后还原 */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

    	//手指松开 
        if (ev.getAction() == MotionEvent.ACTION_UP) {
        	// The list handles the release first, and then an active pull is undone. pullDown at
        	// the start point reports 0 to the listener, and recoverHeaderView resets the height.
        	boolean res = super.onTouchEvent(ev);
            if (isRun) {
                isRun = false;
                
                pullDown(downPullStartY);  
                recoverHeaderView();
                setLongClickable(true);
            }
            downPullStartY = -1;
            return res;
            
            //点击开始后 移动
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {  
        	
        	//被下拉的View 的当前底部位置
        	int currHeight=mHeaderView.getBottom();
            // A header bottom equal to criticalHeight means the header is not stretched yet. The
            // first move only records the start point, and a later move more than 4 px below it
            // starts the pull and turns off long clicks.
            if (currHeight==criticalHeight) {  //首次下拉  
                
            	if (downPullStartY == -1) {  
                    downPullStartY = ev.getY();
                } else {
                    if (ev.getY() - downPullStartY > 4) { //最小偏移量  
                        pullDown(ev.getY());  
                        isRun = true;  
                        setLongClickable(false);  
                        scrollTo(0, 1);
                    }  
                }  
            }
            else if(currHeight > criticalHeight)
            {
            	// 计算图片下拉的距离  
                double downPullDistance = ev.getY() - downPullStartY;  
                // 手指滑动的距离太大则不做任何操作  
                if ((maxHeaderHeight - criticalHeight) >= downPullDistance) {  
                    // Only drags up to maxHeaderHeight minus criticalHeight are applied. For
                    // example, 700 and 400 allow 300 px, and a longer drag leaves the image at its
                    // last height. A distance that has not changed skips the relayout.
                    if (downPullDistance != preDownPullDistance) {
                        pullDown(ev.getY());  
                    }         
                }
                // Consuming the move while stretched keeps the list from scrolling. A bottom below
                // criticalHeight falls through to normal scrolling.
                return true;
                
            }
        }
        
        boolean res = super.onTouchEvent(ev);
        return res;
    }  
      

    /** 
     * 下拉位置处理  
     */  
    private void pullDown(double currY) {
    	
    	
    	//当前改变的距离
    	double pullDistance = currY - downPullStartY;  
        // The height is the resting height plus the distance, so a negative distance makes the
        // image shorter. The listener gets the distance truncated to an int.
        preDownPullDistance =pullDistance;   

        list_top_bg_lp.height=(int) (preDownPullDistance+list_top_bg_h);
        list_top_bg.setLayoutParams(list_top_bg_lp);
        
        if(pullDownListener!=null)
        {
        	pullDownListener.onPullDownListener((int)pullDistance);
        }
        
    }  
    
    /** 
     * 复原位置 
     */  
    private void recoverHeaderView() {
         
    	preDownPullDistance=0;
    	list_top_bg_lp.height=list_top_bg_h;
    	list_top_bg.setLayoutParams(list_top_bg_lp);
    	
    }  
   
    /**
     * Measures a view that has not been laid out. A parent spec of 0 leaves the width unspecified.
     * The height is exact only for a positive pixel size and is otherwise unspecified, so the view
     * takes its natural height. Missing params default to match-parent width and wrap-content
     * height.
     */
    private void measureView(View child){  
        ViewGroup.LayoutParams params = child.getLayoutParams();  
        if(params == null){  
            params = new ViewGroup.LayoutParams(  
                                ViewGroup.LayoutParams.MATCH_PARENT,  
                                ViewGroup.LayoutParams.WRAP_CONTENT);  
        }  
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,  
                                0, params.width);  
        int lpHeight = params.height;  
        int childHeightSpec;  
        if(lpHeight > 0){  
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,   
                                                    MeasureSpec.EXACTLY);            
        }else{  
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,   
                    MeasureSpec.UNSPECIFIED);  
        }  
        child.measure(childWidthSpec, childHeightSpec);  
    }
    
    
    
    /** 
     * 项被点击的事件 
     */  
    @Override  
    public boolean performItemClick(View view, int position, long id) {  
        // While a pull is active, item clicks are swallowed by returning true.
        if (isRun) {  
            return true;  
        }  
        return super.performItemClick(view, position, id);  
    }  
    
    
    @Override  
    protected void measureChild(View child, int parentWidthMeasureSpec,  
            int parentHeightMeasureSpec) {  
        super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);  
    } 
    
    
    private ViewGroup.LayoutParams layoutParams;  
    @Override  
    protected boolean getChildStaticTransformation(View child, Transformation t) {  
        // In any child that contains a view with id view, that view's height is set to the child's
        // height. The params object from the first such view is kept and reused for later
        // children.
        View imageView = child.findViewById(R.id.view);  
        if (imageView == null) {  
            return super.getChildStaticTransformation(child, t);  
        }  
        if (layoutParams == null) {  
            layoutParams = imageView.getLayoutParams();  
        }
        layoutParams.height = child.getHeight(); // 让该View的高度与item的高度一致  
        imageView.setLayoutParams(layoutParams);         
        return super.getChildStaticTransformation(child, t);  
    } 
    
    
    /**
     * Receives the pull distance in pixels on each applied move, and 0 on release.
     */
    public interface PullDownListener{
    	
    	/**
    	 * 监听下拉动作
    	 * @param pullDistance 下拉的距离
    	 */
    	public void onPullDownListener(int pullDistance); 
    }  

}

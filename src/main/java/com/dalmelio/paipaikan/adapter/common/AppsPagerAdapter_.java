/*
 * Pages a list of {name, drawable id} string pairs across a ViewPager, fifteen icons to a page.
 * init inflates one page layout per page up front and builds a single click listener shared by
 * every icon. instantiateItem adds a page to the pager and fills its fifteen TextViews with a name
 * and a top drawable, hiding the unused icons on the last page. On a click, the pager's current
 * page and the icon's tag become a flat data index that is passed to the registered
 * OnItemClickListener. Each constructor must set data and context before calling init, which reads
 * both.
 */
package com.dalmelio.paipaikan.adapter.common;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dalmelio.paipaikan.page.R;

import java.util.ArrayList;
import java.util.List;

public class AppsPagerAdapter_ extends PagerAdapter{
    /**
     * The page count is fixed from this list's size when the adapter is built, so entries added
     * later get no new pages.
     */
    private ArrayList<String[]> data;
    /**
     * ui context
     */
    private Context context;

    /**
     * 每页最多的item个数
     */
    private int PageItemCount = 15;

    /**
     * 页数（根据布局和数据个数得出）
     */
    private int pageCount = 0;

    /**
     * 页面
     */
    private List<View> mListViews;

    /**
     * Read on each click to learn which page is showing.
     */
    private ViewPager viewPager;

    /**
     * 单击事件监听
     */
    private OnItemClickListener onItemClickListener;

    /**
     * <p>方法摘要: 构造函数  </p>
     * @param context
     * @param viewPager
     * @param data 图标数据
     */
    public AppsPagerAdapter_(Context context, ViewPager viewPager,ArrayList<String[]> data){
        // Uses position_add_apps_item as the page layout.
        this.viewPager = viewPager;
        this.data = data;
        this.context = context;
        init(R.layout.position_add_apps_item);
    }

    /**
     * The given page layout must contain TextViews img_1 to img_15, or instantiateItem gets null
     * from findViewById and throws when it sets their listeners.
     */
    public AppsPagerAdapter_(Context context, ViewPager viewPager,
                             ArrayList<String[]> data,int id){
        this.viewPager = viewPager;
        this.data = data;
        this.context = context;
        init(id);
    }

    /**
     * Must run after data and context are set, since it reads both. Page count is size / 15 rounded
     * up, e.g. 31 entries give 3 pages.
     */
    private void init(int resourceId){
        pageCount = (data.size() + PageItemCount - 1) / PageItemCount;
        mListViews = new ArrayList<View>();
        //加载pageCount数量的布局
        for(int m=0;m<pageCount;m++){
            // Each page gets its own inflated view with no parent; the pager attaches it in
            // instantiateItem.
            mListViews.add(LayoutInflater.from(context).inflate(resourceId, null));
        }
        if (mListViews != null) {
            // Keeps pageCount equal to the number of inflated pages, which getCount returns.
            pageCount = mListViews.size();
        }
        //给每页的每个图标添加点击事件
        itemClickListener = new View.OnClickListener() {

            // Each icon's tag must be its zero-based slot on the page as decimal text; page 2 with
            // tag "4" gives 2 * 15 + 4 = 34. The page comes from the pager's current item, not
            // from the page that holds the icon.
            @Override
            public void onClick(View v) {
                //取得当前页面数
                int currIndex = viewPager.getCurrentItem();

                //计算对应的数据下标
                int dataIndex = currIndex * PageItemCount + Integer.parseInt(v.getTag().toString());

                // Clicks made before a listener is set are dropped.
                if(onItemClickListener != null){
                    onItemClickListener.onItemClickListener(v, dataIndex);
                }
            }
        };
    }


    /**
     * 点击事件
     */
    private View.OnClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClickListener(View view, int position);
    }

    /**
     * Only detaches the page; it stays in mListViews, so instantiateItem can add the same view
     * again.
     */
    @Override
    public void destroyItem(View arg0, int arg1, Object arg2) {
        ((ViewPager) arg0).removeView(mListViews.get(arg1));

    }

    /**
     * 初始化每页的数据
     */
    @Override
    public Object instantiateItem(View arg0, int arg1) {
        // A position at or past pageCount adds nothing, but the rest of the method still binds and
        // returns a page.
        if(arg1 < pageCount){
            ((ViewPager) arg0).addView(mListViews.get(arg1 % pageCount), 0);
        }
        // Lookups go through the container, not the page; findViewById searches children in order,
        // and the page just inserted at child index 0 is searched first.
        View view = arg0;

        // Each entry is {name, drawable resource id as decimal text}. Index 1 must parse as an int
        // resource id. Icon img_(i+1) shows entry arg1 * 15 + i, the index a click reports; the
        // hidden icons after the last entry take the last entry.
        String[][] appsName = new String[PageItemCount][];
        for (int i = 0; i < PageItemCount; i++) {
            appsName[i] = data.get(Math.min(arg1 * PageItemCount + i, data.size() - 1));
        }

        TextView img_1 = (TextView) view.findViewById(R.id.img_1);
        TextView img_2 = (TextView) view.findViewById(R.id.img_2);
        TextView img_3 = (TextView) view.findViewById(R.id.img_3);
        TextView img_4 = (TextView) view.findViewById(R.id.img_4);
        TextView img_5 = (TextView) view.findViewById(R.id.img_5);
        TextView img_6 = (TextView) view.findViewById(R.id.img_6);
        TextView img_7 = (TextView) view.findViewById(R.id.img_7);
        TextView img_8 = (TextView) view.findViewById(R.id.img_8);
        TextView img_9 = (TextView) view.findViewById(R.id.img_9);
        TextView img_10 = (TextView) view.findViewById(R.id.img_10);
        TextView img_11 = (TextView) view.findViewById(R.id.img_11);
        TextView img_12 = (TextView) view.findViewById(R.id.img_12);
        TextView img_13 = (TextView) view.findViewById(R.id.img_13);
        TextView img_14 = (TextView) view.findViewById(R.id.img_14);
        TextView img_15 = (TextView) view.findViewById(R.id.img_15);

        //最后一页将不需要显示的图标设为不可见
        if(arg1 == pageCount-1){
            // Cases fall through, so a remainder r hides img_(r+1) through img_15; e.g. 17 entries
            // leave 2 on the last page and hide img_3 to img_15. A remainder of 0 means a full
            // last page, so nothing is hidden.
            int diffCount = data.size() % PageItemCount;
            switch(diffCount){
                case 1:
                    img_2.setVisibility(View.INVISIBLE);
                case 2:
                    img_3.setVisibility(View.INVISIBLE);
                case 3:
                    img_4.setVisibility(View.INVISIBLE);
                case 4:
                    img_5.setVisibility(View.INVISIBLE);
                case 5:
                    img_6.setVisibility(View.INVISIBLE);
                case 6:
                    img_7.setVisibility(View.INVISIBLE);
                case 7:
                    img_8.setVisibility(View.INVISIBLE);
                case 8:
                    img_9.setVisibility(View.INVISIBLE);
                case 9:
                    img_10.setVisibility(View.INVISIBLE);
                case 10:
                    img_11.setVisibility(View.INVISIBLE);
                case 11:
                    img_12.setVisibility(View.INVISIBLE);
                case 12:
                    img_13.setVisibility(View.INVISIBLE);
                case 13:
                    img_14.setVisibility(View.INVISIBLE);
                    img_15.setVisibility(View.INVISIBLE);
                    break;
                case 14:
                    img_15.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }

        //给图标添加监听事件
        img_1.setOnClickListener(itemClickListener);
        img_2.setOnClickListener(itemClickListener);
        img_3.setOnClickListener(itemClickListener);
        img_4.setOnClickListener(itemClickListener);
        img_5.setOnClickListener(itemClickListener);
        img_6.setOnClickListener(itemClickListener);
        img_7.setOnClickListener(itemClickListener);
        img_8.setOnClickListener(itemClickListener);
        img_9.setOnClickListener(itemClickListener);
        img_10.setOnClickListener(itemClickListener);
        img_11.setOnClickListener(itemClickListener);
        img_12.setOnClickListener(itemClickListener);
        img_13.setOnClickListener(itemClickListener);
        img_14.setOnClickListener(itemClickListener);
        img_15.setOnClickListener(itemClickListener);

        //显示快捷菜单对应的名字
        img_1.setText(appsName[0][0]);
        img_2.setText(appsName[1][0]);
        img_3.setText(appsName[2][0]);
        img_4.setText(appsName[3][0]);
        img_5.setText(appsName[4][0]);
        img_6.setText(appsName[5][0]);
        img_7.setText(appsName[6][0]);
        img_8.setText(appsName[7][0]);
        img_9.setText(appsName[8][0]);
        img_10.setText(appsName[9][0]);
        img_11.setText(appsName[10][0]);
        img_12.setText(appsName[11][0]);
        img_13.setText(appsName[12][0]);
        img_14.setText(appsName[13][0]);
        img_15.setText(appsName[14][0]);

        //显示快捷菜单对应的图标
        img_1.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[0][1])), null, null);
        // As with img_1, each parsed id must name an existing drawable, or getDrawable throws
        // Resources.NotFoundException; nothing in this method catches it.
        img_2.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[1][1])), null, null);
        img_3.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[2][1])), null, null);
        img_4.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[3][1])), null, null);
        img_5.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[4][1])), null, null);
        img_6.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[5][1])), null, null);
        img_7.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[6][1])), null, null);
        img_8.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[7][1])), null, null);
        img_9.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[8][1])), null, null);
        img_10.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[9][1])), null, null);
        img_11.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[10][1])), null, null);
        img_12.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[11][1])), null, null);
        img_13.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[12][1])), null, null);
        img_14.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[13][1])), null, null);
        img_15.setCompoundDrawablesWithIntrinsicBounds(null,
                context.getResources().getDrawable(Integer.parseInt(appsName[14][1])), null, null);
        // The page view itself is the key object, which isViewFromObject then matches by identity.
        return mListViews.get(arg1 % pageCount);

    }

    /**
     * Equals pageCount, since init inflates exactly that many pages.
     */
    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Identity comparison, because instantiateItem returns the page view itself as the key.
        return arg0 == (arg1);

    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {

    }

    /**
     * No state is saved, so restoreState has nothing to restore.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View arg0) {

    }

    @Override
    public void finishUpdate(View container) {

    }
}

package com.dalmelio.paipaikan.adapter.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmelio.paipaikan.adapter.BaseImageAdapter;
import com.dalmelio.paipaikan.dao.MessageDao;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.MainActivity;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.util.FileUtils;
import com.dalmelio.paipaikan.vo.MessageVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the messages held in the application-wide list from GlobalApplication.getMessageVOs(), so
 * every instance shows and edits the same data. Items and ids are row positions in that list.
 */
public class HomePopWindowListViewAdapter extends BaseImageAdapter {
    protected int         pageIndex      = 1;
    protected int         pageCount      = 5;
    protected int         currentPageCount     = -1;
    private ViewCache     viewCache      = null;
    private MessageDao    dao;

    private ListView      listview;

    private MainActivity.ItemClickListener itemClickListener;

    private String        userImgStr;

    private ArrayList<Integer> showDel;
    private GlobalApplication globalApplication;

    Toast toast = null;

    /**
     * Index of the row whose answer is being read aloud, or -1 when none is. Only one row can show
     * the playing icon at a time.
     */
    private int        currPlayAudioPos = -1; // 当前播放音频位置
    
    public HomePopWindowListViewAdapter(Context context, ListView listview, MainActivity.ItemClickListener itemClickListener) {
        super(context, null, listview);
        this.listview = listview;
        this.itemClickListener = itemClickListener;
        this.dao = new MessageDao(context);
        globalApplication = (GlobalApplication) context.getApplicationContext();
        // The first page is loaded only when the shared list is empty, so building a new adapter
        // keeps messages that are already loaded.
        if (globalApplication.getMessageVOs().size() == 0) {
            getNextPage(false);
        }
        // Holds the positions of rows whose delete button is showing. They must be shifted
        // whenever a row above them is removed.
        showDel = new ArrayList<Integer>();

        updateUserImg();
    }

    public HomePopWindowListViewAdapter(Context context, JSONArray rowSet,
        AdapterView<?> adapterView) {
        super(context, rowSet, adapterView);
    }

    public void updateUserImg() {
        try {
            String personInfoStr = globalApplication.getByStore("personInfo");
            JSONObject personInfo = new JSONObject(personInfoStr);
            userImgStr = personInfo.getString("imagePath");
        } catch (Exception e) {
        }
    }

    /**
     * Any exception while binding is swallowed, and the view is returned as bound so far.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final MessageVO msg = globalApplication.getMessageVOs().get(position);
            if (convertView == null) {
                viewCache = new ViewCache();
                convertView = LayoutInflater.from(context).inflate(
                    R.layout.home_popwindow_item2, null);

                viewCache.ask_tv = (TextView) convertView.findViewById(R.id.ask_tv);
                viewCache.answer_tv = (TextView) convertView.findViewById(R.id.answer_tv);
                viewCache.askTime_tv = (TextView) convertView.findViewById(R.id.askTime_tv);
                viewCache.ask_search_ibtn = (ImageView) convertView
                    .findViewById(R.id.ask_search_ibtn);
                viewCache.ask_way = (ImageView) convertView.findViewById(R.id.ask_way);
                viewCache.del_btn = (ImageView) convertView.findViewById(R.id.del_btn);
                viewCache.ask_user = (ImageView) convertView.findViewById(R.id.ask_user);
                viewCache.answer_tv_layout = (LinearLayout) convertView
                    .findViewById(R.id.answer_tv_layout);
                
                viewCache.answer_sound_iv = (ImageView) convertView.findViewById(R.id.answer_sound_iv);
                
                convertView.setTag(viewCache);
            } else {
                viewCache = (ViewCache) convertView.getTag();
            }
            final View tempView = convertView;
            if (null != msg) {
                viewCache.ask_tv.setText(msg.getAsk());
                if (msg.getSearchWay().equals("speech")) {
                    viewCache.ask_way.setVisibility(View.VISIBLE);
                    viewCache.ask_way.setImageResource(R.drawable.ask_speech4);
                    viewCache.ask_way.setTag("speech");
                } else if (msg.getSearchWay().equals("image")) {
                    viewCache.ask_way.setVisibility(View.VISIBLE);
                    viewCache.ask_way.setImageResource(R.drawable.ask_image);
                    viewCache.ask_way.setTag("image");
                } else if (msg.getSearchWay().equals("keyword")) {
                    viewCache.ask_way.setVisibility(View.GONE);
                    viewCache.ask_way.setTag("keyword");
                }

                String resJson = msg.getResJson();
                JSONObject jobj = null;
                String skip = null;

                // resJson may be missing or malformed. Then skip stays null and the row gets the
                // plain answer background.
                viewCache.ask_search_ibtn.setVisibility(View.GONE);
                try {
                    jobj = new JSONObject(resJson);

                    if (jobj.has("skip")) {
                        skip = jobj.getString("skip");
                    } else {
                        skip = null;
                    }

                    if (jobj.has("searchUrl")) {
                        viewCache.ask_search_ibtn.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }

                viewCache.answer_tv.setText(msg.getAnswer());
                
                // 根据播放的进行更改其语音播放图标状态
                if(currPlayAudioPos == position) {
                    viewCache.answer_sound_iv.setImageResource(R.drawable.ask_speech);
                } else {
                    viewCache.answer_sound_iv.setImageResource(R.drawable.ask_speech2);
                }
                
                viewCache.answer_sound_iv.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        String text  = msg.getAnswer();
                        if(!TextUtils.isEmpty(text)) {
                            // 播放时先停止正在播放的语音
                            if(globalApplication.isPlaying()) {
                                globalApplication.stopSound();
                            }
                            
                            // Tapping the row that is playing only stops it. Tapping another row
                            // moves the marker there and starts reading its answer.
                            if(currPlayAudioPos == position) {
                                currPlayAudioPos = -1;
                                notifyDataSetChanged();
                            } else {
                                currPlayAudioPos = position;
                                notifyDataSetChanged();
                                
                                globalApplication.playText(text, new GlobalApplication.TextPlayComplateListener() {
                                    
                                    @Override
                                    public void onTextPlayComplate(String textFilePath) {
                                        // When playback finishes, the marker is cleared and the
                                        // icon on the list is refreshed.
                                        currPlayAudioPos = -1;
                                        notifyDataSetChanged();
                                    }
                                    
                                });
                            }
                        }
                    }
                });

                if (TextUtils.isEmpty(skip)) {
                    viewCache.answer_tv_layout
                        .setBackgroundResource(R.drawable.ask_new);
                } else {
                    viewCache.answer_tv_layout
                        .setBackgroundResource(R.drawable.ask_new_skip);
                }

                viewCache.askTime_tv.setText(msg.getAskTime());

                if (!TextUtils.isEmpty(userImgStr)) {
                    if (jobj == null) {
                        jobj = new JSONObject();
                    }
                    jobj.put("currUserImg", userImgStr);
                    initImage(position, viewCache.ask_user, jobj, "currUserImg");
                }

                // Status 1 becomes 2 the first time the row is bound, and the change is saved
                // through the dao.
                if (1 == msg.getStatus()) {
                    globalApplication.getMessageVOs().get(position).setStatus(2);
                    dao.updateStatusessage(msg);
                }
                // Boxing makes contains() compare by value.
                if (showDel.contains(new Integer(position))) {
                    viewCache.del_btn.setVisibility(View.VISIBLE);
                } else {
                    viewCache.del_btn.setVisibility(View.GONE);
                }
                viewCache.ask_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.ask_tvClickListener(msg);
                    }
                });
                viewCache.ask_search_ibtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.ask_search_ibtnClickListener(msg);
                    }
                });
                viewCache.answer_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.answer_layoutClickListener(msg);
                    }
                });
                viewCache.answer_tv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The row's own view is passed so the long press toggles the delete button
                        // in this row.
                        itemOnLongClick(tempView, position);
                        return true;
                    }
                });
                viewCache.ask_way.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.ask_wayClickListener(v, msg);
                    }
                });
            }
        } catch (Exception e) {
        }
        return convertView;
    }

    private class ViewCache {
        public TextView    ask_tv;
        public TextView    answer_tv;
        public ImageView   answer_sound_iv;
        public TextView    askTime_tv;
        public ImageView   ask_search_ibtn;
        public ImageView   ask_way;
        public ImageView   del_btn;
        public ImageView   ask_user;
        public LinearLayout answer_tv_layout;
    }

    public void clearDelBtn() {
        showDel.clear();
        notifyDataSetChanged();
    }

    public boolean hasDelBtn() {
        if (showDel.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes the deleted position and moves every stored position below it up by one. For
     * example, deleting 3 from [3, 7] leaves [6].
     */
    private void del(int position) {
        showDel.remove(new Integer(position));
        for (int i = 0; i < showDel.size(); i++) {
            int p = showDel.get(i);
            if (position < p) {
                showDel.set(i, p - 1);
            }
        }
    }

    /**
     * A long press toggles this row's delete button and records or forgets its position in
     * showDel.
     */
    private void itemOnLongClick(View convertView, final int position) {
        final View delBtn = convertView.findViewById(R.id.del_btn);
        if (delBtn.getVisibility() == View.VISIBLE) {
            delBtn.setVisibility(View.GONE);
            // The boxed Integer selects ArrayList.remove(Object). A plain int would remove by
            // index.
            showDel.remove(new Integer(position));
        } else {
            showDel.add(position);
            delBtn.setVisibility(View.VISIBLE);
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current position is looked up at the tap. It is used for both the
                    // lookup and the removal.
                    int current = listview.getPositionForView(v) - listview.getHeaderViewsCount();
                    del(globalApplication.getMessageVOs().get(current), current);
                    delBtn.setVisibility(View.GONE);
                }
            });
            delBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press on the delete button offers to wipe every message from the
                    // database and from the shared list.
                    new AlertDialog.Builder(context)
                        .setTitle("是否删除全部")
                        .setIcon(R.drawable.icon)
                        .setNeutralButton("删除",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    new MessageDao(context).deleteAll();
                                    globalApplication.getMessageVOs().clear();
                                    notifyDataSetChanged();
                                }
                            })
                        .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return true;
                }
            });
        }
    }

    /**
     * showDel is adjusted before the list entry is removed, so the stored positions match the
     * shortened list. After that the local file, the list entry and the database row are deleted.
     */
    public void del(MessageVO msg, int position) {
        del(position);
        FileUtils.deleteFile(msg.getLocalPath());
        globalApplication.getMessageVOs().remove(position);
        dao.deleteMessage(msg.getLocalMsgNum());
        notifyDataSetChanged();
        // A toast is created and shown only on the first deletion. Later calls cancel that same
        // toast instead of showing it again.
        if(toast == null){
            toast = Toast.makeText(context, "删除成功!", Toast.LENGTH_SHORT);
            toast.show();
        }
        else{
            toast.cancel();
        }
    }

    /**
     * Loads the next page of older messages and puts it at the front of the shared list.
     */
    public void getNextPage(boolean isRefresh) {
        Integer lastId = (Integer) globalApplication.getInt("lastId");
        ArrayList<MessageVO> messageVOs = dao.getMessageList(globalApplication.target,
            pageIndex, pageCount, lastId);
        // currentPageCount is 0 for both a null page and an empty page.
        currentPageCount = messageVOs != null && messageVOs.size() > 0 ? messageVOs.size() : 0;
        // On the first non-empty load, lastId is pinned to the first returned row's innerId and
        // stored in the application. Later pages query against that same anchor.
        if (currentPageCount > 0 && lastId == 0) {
            lastId = messageVOs.get(0).getInnerId();
            globalApplication.put("lastId", lastId);
        }
        if (null != messageVOs) {
            int size = messageVOs.size();
            if (0 != size) {
                for (int i = 0; i < size; i++) {
                    // The page is walked from its end and inserted at indices 0, 1, 2 and so on,
                    // so it is prepended in reverse. For example, page [A, B, C] followed by
                    // existing X gives [C, B, A, X].
                    MessageVO msg = messageVOs.get(size - i - 1);
                    // Both branches set status 0, whatever the response status is.
                    if (msg.getResponseStatus().equals("-1")) {
                        msg.setStatus(0);
                    } else {
                        msg.setStatus(0);
                    }
                    globalApplication.getMessageVOs().add(i, msg);
                }

                pageIndex++;
                notifyDataSetChanged();
                // On the initial load the list jumps to the last row of the new page. On refresh
                // it jumps to the top.
                if(!isRefresh) {
                    listview.setSelection(size - 1);
                } else {
                    listview.setSelection(0);
                }
                return;
            }
        }
        // The "no more history" toast is shown only for a refresh that returns nothing.
        if (isRefresh) {
            Toast.makeText(context, "没有历史数据了", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getCount() {
        return null == globalApplication.getMessageVOs() ? 0 : globalApplication.getMessageVOs()
            .size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the MessageVO.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}

/*
 * Saves a bookmark for a slide detail page unless one already exists for the same slide and detail
 * ids, and reports the outcome to the user with a short toast. The DAO is created once, from the
 * first context passed, and reused by later calls.
 */
package com.dalmelio.paipaikan.manager;

import android.content.Context;
import android.widget.Toast;

import com.dalmelio.paipaikan.dao.CollectDao;
import com.dalmelio.paipaikan.util.DateUtil;
import com.dalmelio.paipaikan.vo.CollectVO;

import java.util.Date;

/**
 * 
 * 收藏管理
 *
 */
public class CollectManager {
    private static CollectDao collectDao = null;

    public static void collect(Context context, String applicationName,
            String slideId, String detailId, String slideTime, String detailUrl) {
        if (collectDao == null) {
            collectDao = new CollectDao(context);
        }
        // Duplicates are detected by slideId and detailId only; the other arguments play no part
        // in the check.
        if (collectDao.isExistCollect(slideId, detailId)) {
            Toast.makeText(context, "已经收藏了此页面！", Toast.LENGTH_SHORT).show();
        } else {
            // The save time is the current moment, formatted by DateUtil.
            CollectVO collectVO = new CollectVO(applicationName, slideId,
                    detailId, slideTime, DateUtil.dateToString(new Date()),
                    detailUrl);
            if (collectDao.saveCollect(collectVO)) {
                Toast.makeText(context, "收藏成功！", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "收藏失败！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Keeps a local shopping cart in the "cart" table. Adding an item either raises the count of an
 * existing row with the same productNum and webSiteNum or inserts a new row, and the other methods
 * list, delete, total and recount rows. Each method opens a database from the helper into the
 * database field and closes it in finally. The purchase flag is stored as the text "1" or "0" and
 * read back by comparing it with "1".
 */
package com.dalmelio.paipaikan.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmelio.paipaikan.util.DatabaseHelper;
import com.dalmelio.paipaikan.vo.CartVO;

import java.util.ArrayList;

/**
 * 购物车数据处理
 */
public class CartDao {
	/**
	 * This field is static, so each new CartDao replaces the helper for all instances.
	 */
	private static DatabaseHelper databaseHelper;
	private SQLiteDatabase database;

	public CartDao(Context context) {
		databaseHelper = DatabaseHelper.getInstant(context);
	}

	/**
	 * 加入购物车
	 * 
	 * @param cart
	 *            购物车对象
	 * @throws Exception
	 */
	public void saveGoods(CartVO cart) throws Exception {
		Cursor cursor = null;
		try {
			database = databaseHelper.getWritableDatabase();
			// 判断是否存在此商品，存在则更新购买数量，否则新增一条数据
			String sqlsel = "select goodsCount from cart where productNum=? and webSiteNum=?";
			cursor = database.rawQuery(sqlsel,
					new String[] { cart.getProductNum(), cart.getWebSiteNum() });

			if (cursor.moveToNext()) {
				Integer goodsCount = cursor.getInt(0);
				String sql1 = "update cart set goodsCount=? where productNum=? and webSiteNum=?";
				// Adds the new quantity to the stored one: a stored 2 plus a cart count of 3
				// writes 5.
				Object[] params = new Object[] {
						goodsCount + cart.getGoodsCount(),
						cart.getProductNum(), cart.getWebSiteNum() };
				database.execSQL(sql1, params);
			} else {
				// The insert spells the column WebSiteUrl, while getCarts selects webSiteUrl;
				// SQLite column names are case-insensitive, so both name the same column.
				String sql = "insert into cart(productNum,isPurchase,goodsName,goodsPrice,goodsCount,imageUrl,description,descValue,webSiteNum,webSiteName,WebSiteUrl) values(?,?,?,?,?,?,?,?,?,?,?)";
				String purchase = "0";
				if (cart.isPurchase()) {
					purchase = "1";
				}
				Object[] params = new Object[] { cart.getProductNum(),
						purchase, cart.getGoodsName(), cart.getGoodsPrice(),
						cart.getGoodsCount(), cart.getImageUrl(),
						cart.getDescription(), cart.getDescValue(),
						cart.getWebSiteNum(), cart.getWebSiteName(),
						cart.getWebSiteUrl() };
				database.execSQL(sql, params);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
	}

	/**
	 * 获取购物车列表
	 * 
	 * @return 购物车列表，无数据时为null
	 */
	public ArrayList<CartVO> getCarts() {

		// The list is created only when the first row is read, so an empty cart returns null
		// rather than an empty list.
		ArrayList<CartVO> carts = null;
		Cursor cursor = null;
		try {
			database = databaseHelper.getReadableDatabase();
			// Rows come newest first, as innerId descending.
			String sql = "select innerId,productNum,isPurchase,goodsName,goodsPrice,goodsCount,imageUrl,description,descValue,webSiteNum,webSiteName,webSiteUrl from cart order by innerId desc";
			cursor = database.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				if (carts == null) {
					carts = new ArrayList<CartVO>();
				}
				String strPurch = cursor.getString(2);
				boolean isPurchase = false;
				if ("1".equals(strPurch)) {
					isPurchase = true;
				}
				// Constructor arguments follow the select column order; goodsPrice at index 4 is
				// read as a double.
				CartVO cart = new CartVO(cursor.getInt(0),
						cursor.getString(1), isPurchase,
						cursor.getString(3), cursor.getDouble(4),
						cursor.getInt(5), cursor.getString(6),
						cursor.getString(7), cursor.getString(8),
						cursor.getString(9), cursor.getString(10),
						cursor.getString(11));
				carts.add(cart);
			}
		} catch (Exception e) {
			// The exception is only printed; the rows added before it are still returned, or null
			// if there were none.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return carts;
	}

	/**
	 * 根据购物车数据库自增id删除购物车中的产品
	 * 
	 *@param innerId
	 *            购物车数据库自增id
	 * @return 是否成功删除
	 */
	public boolean deleteCart(long innerId) {
		try {
			database = databaseHelper.getReadableDatabase();
			String sql = "delete from cart where innerId=?";

			database.execSQL(sql,
					new Object[] { Long.valueOf(innerId)});
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return true;
	}

	/**
	 * 删除多个订单，innerId用逗号分隔
	 * 
	 * @param innerIds
	 *            内部号，用逗号分隔
	 * @return 是否成功删除
	 */
	public boolean deleteCarts(String innerIds) {
		try {
			database = databaseHelper.getReadableDatabase();
			// innerIds is inserted into the IN list as given, so "3,7,9" deletes rows 3, 7 and 9;
			// the statement parses only if it is a comma-separated list of values.
			String sql = "delete from cart where innerId in(" + innerIds + ")";
			database.execSQL(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;

		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return true;
	}

	/**
	 * 返回购物车中商品数量
	 * 
	 * @return 商品数量
	 */
	public int getCartNum() {
		Cursor cursor = null;

		try {
			database = databaseHelper.getReadableDatabase();
			// Totals goodsCount over all rows, so two lines with counts 2 and 3 give 5, not 2.
			String sql = "select sum(goodsCount) from cart";
			cursor = database.rawQuery(sql, null);
			if (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		// Reached only if the cursor has no row.
		return 0;
	}

	/**
	 * 更新购物车商品数量
	 * 
	 * @param innerId
	 *            购物车数据库自增id
	 * @param goodsCount
	 *            商品数量
	 * @return 是否成功更新
	 */
	public boolean updateGoodsCount(int innerId,int goodsCount) {
		try {
			// Both values are ints, so the statement is built by concatenation:
			// updateGoodsCount(4, 6) runs "update cart set goodsCount=6 where innerId=4".
			String sql = "update cart set goodsCount=" + goodsCount
					+ " where innerId=" + innerId;
			database = databaseHelper.getReadableDatabase();
			database.execSQL(sql);
		} catch (Exception ex) {
			return false;
		} finally {
			if (database != null && database.isOpen()) {
				database.close();
			}
		}
		return true;
	}

}

/*
 * Keeps a price history per stock in SQLite, one table per stock named by the quoted stock name,
 * with at most one price per createTime; writers create tables on demand, since onCreate makes
 * none. checkRapidMove stores the current price and compares it with the last ten minutes' lowest
 * and highest prices, while buildAlertMessage runs the same test without storing. All methods but
 * buildAlertMessage close the database they open.
 */
package quavaro.hangqing.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import quavaro.hangqing.PlayService;
import quavaro.hangqing.settings.ReadSettings;
import quavaro.hangqing.stocklist.StockListDialog;

public class PriceDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "stocks.db";
	private static final int DATABASE_VERSION = 1;

	public PriceDbHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);

	}

	/**
	 * Doubling inner quotes makes any stock name one SQLite identifier: a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * 判断最近10分钟内是否有急速拉升或下跌
	 */
	public static String checkRapidMove(Context context, String stockName, String stockSymbol, Float price,
			String currentTime, int playModel) {
		// In a PlayService with settings, night mode off returns "" before the database is
		// touched. alwaysAlert returns a rising message without checking history.
		if (context instanceof PlayService) {
			ReadSettings readSettings = ((PlayService) context).getSettings();
			if (readSettings != null) {
				if (!readSettings.nightMode) {
					return "";
				}
				if (PlayService.alwaysAlert) {
					return "异动播报，" + stockSymbol + "出现快速上涨！当前价格:" + String.format("%.2f", price) + "元";
				}
			}
		}
		// A zero price returns "" and is never stored; a null price throws on unboxing.
		if (price == 0) {
			return "";
		}
		String jiage = price.toString();
		PriceDbHelper helper = new PriceDbHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String result = "";
		try {
			// The declared type smallmoney gives the column NUMERIC affinity under SQLite's rules,
			// so the Float.toString text is stored as a number and min and max compare
			// numerically.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(stockName)
					+ "(price smallmoney, createTime datetime , UNIQUE(createtime))");
			// Insert-or-ignore with the UNIQUE createTime keeps the first price for a given time
			// and drops later ones.
			db.execSQL("insert or ignore into " + quoteIdentifier(stockName) + "(price" + ", createTime " + ") values(?,?)",
					new Object[] { jiage, currentTime });
			// 查询最后10分钟的数据
			Cursor cursor = db.rawQuery("select min(price) as minP, avg(price) as avgP, max(price) as maxP from "
					+ quoteIdentifier(stockName)
					+ "\nwhere createtime between\n"
					+ "datetime(\"now\", \"-10 minute\", \"localtime\") and datetime(\"now\", \"localtime\")\n",
					new String[] {});
			// Rows count only when createTime, compared as text, lies in the last ten minutes of
			// local time, so callers must pass local YYYY-MM-DD HH:MM:SS text.
			if (cursor.moveToNext()) {
				float min = cursor.getFloat(0);
				float avg = cursor.getFloat(1);
				float max = cursor.getFloat(2);
				// E.g. price 10.30 and minimum 10.00: 10.30 × 0.98 = 10.094, so a rise of at least
				// 2% is reported; a zero minimum never counts.
				if (min <= price * 0.98f && min > 0f) {
					result = result + ( playModel==0?"异动播报，":"") + stockSymbol + "出现快速上涨！"
							+ (playModel == 0 ? "" : ("当前价格:" + String.format("%.2f", price) + "元"));
				}
				// E.g. price 9.80 and maximum 10.00: 9.80 × 1.02 = 9.996, so a fall is reported.
				// This assigns rather than appends, so the fall message wins when both hold;
				// playModel 0 adds the prefix and omits the price, any other value the reverse.
				if (max >= price * 1.02f && max > 0f) {
					result = (playModel == 0 ? "异动播报，" : "") + stockSymbol + "出现快速下跌！"
							+ (playModel == 0 ? "" : ("当前价格:" + String.format("%.2f", price) + "元"));
				}
			}
			cursor.close();
		} catch (Exception e) {
		} finally {
			// The database and the throwaway helper close on every path; a database error is
			// dropped silently and the caller gets the message built so far, normally "".
			db.close();
			helper.close();
		}
		return result;
	}

	public static void insertPrice(Context context, String stockName, String jiage, String currentTime) {
		// A non-numeric jiage throws NumberFormatException to the caller; zero returns before the
		// database is opened.
		if (Double.parseDouble(jiage) == 0) {
			return;
		}
		PriceDbHelper helper = new PriceDbHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(stockName)
					+ "(price smallmoney, createTime datetime , UNIQUE(createtime))");
			db.execSQL("insert or ignore into " + quoteIdentifier(stockName) + "(price" + ", createTime " + ") values(?,?)",
					new Object[] { jiage, currentTime });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		Log.i("TAG:", "插入股票价格：" + stockName);
		helper.close();
	}

	/**
	 * Same rise and fall test as checkRapidMove, but read-only: it neither stores the price nor
	 * creates the table, so a stock with no table makes rawQuery throw to the caller, and the
	 * database stays open.
	 */
	public String buildAlertMessage(String stockName, String stockSymbol, float price, int playModel) {
		if (price == 0) {
			return "";
		}
		SQLiteDatabase db = this.getReadableDatabase();
		String result = "";
		Cursor cursor = db.rawQuery("select min(price) as minP, " +
						"avg(price) as avgP, max(price) as maxP from "
				+ quoteIdentifier(stockName)
				+ "\nwhere createtime between\n"
				+ "datetime(\"now\", \"-10 minute\", \"localtime\") and datetime(\"now\", \"localtime\")\n",
				new String[]{});
		// 10分钟内最低价
		if (cursor.moveToNext()) {
			float min = cursor.getFloat(0);
			float avg = cursor.getFloat(1);
			float max = cursor.getFloat(2);
			// price为该股票的当前价格
			if (min <= price * 0.98f && min > 0f) {
				result = result + (playModel == 0 ? "异动播报，" : "") + stockSymbol + "出现快速上涨！"
						+ (playModel == 0 ? "" : ("当前价格:" + String.format("%.2f", price) + "元"));
			}
			if (max >= price * 1.02f && max > 0f) {
				result = (playModel == 0 ? "异动播报，" : "") + stockSymbol + "出现快速下跌！"
						+ (playModel == 0 ? "" : ("当前价格:" + String.format("%.2f", price) + "元"));
			}
		}
		cursor.close();
		return result;
	}

	public void createTables(String stockCodes) {
		SQLiteDatabase db = this.getReadableDatabase();
		String[] codes = stockCodes.split(",");
		try {
			for (int i = 0; i < codes.length; i++) {
				// Each comma-separated code loses StockListDialog.stockPrefix and gets its own
				// table; the first failing statement ends the loop, so later codes get no table.
				String code = codes[i].replace(StockListDialog.stockPrefix, "");
				db.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(code)
						+ "(price smallmoney, createTime datetime , UNIQUE(createtime))");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		Log.i("TAG:", "新建数据库：" + stockCodes);
	}

	// 异步写数据库
	public void insertPriceAsync(String stockName, String jiage, String currentTime) {
		// The price is checked on the caller's thread. Each write gets its own thread, so the
		// order between calls is not fixed; the threads take turns with the helper's one database,
		// which each closes when done.
		if (Double.parseDouble(jiage) == 0) {
			return;
		}
		PriceDbHelper helper = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locking on this helper lets one thread at a time open, write and close the
				// database, so no write meets a database another thread has just closed.
				synchronized (helper) {
					SQLiteDatabase db = helper.getReadableDatabase();
					try {
						db.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(stockName)
								+ "(price smallmoney, createTime datetime , UNIQUE(createtime))");
						db.execSQL("insert or ignore into " + quoteIdentifier(stockName) + "(price" + ", createTime " + ") values(?,?)",
								new Object[] { jiage, currentTime });
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (db != null) {
							db.close();
						}
					}
				}
				Log.i("TAG:", "插入股票价格：" + stockName);
			}
		}).start();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("TAG:", "创建person数据库表！");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
}

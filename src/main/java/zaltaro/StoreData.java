/*
 * Holds state shared between activities in static fields: launch route, link, content lists,
 * measured speed and response time, screen size, and layout settings. SplashActivity writes most
 * of it during startup and later screens read it through the static getters. The two setUri
 * overloads store either a Uri or a string link, clearing the other form. clear() puts every field
 * back to its initial value.
 */
package zaltaro;

import android.net.Uri;

import java.io.Serializable;

import zaltaro.gui.DataListLayout;

/**
 * 各Activity間でのデータを保持するためのクラス
 * 
 */
public class StoreData implements Serializable
{
	/**
	 * Serializable用デフォルト設定
	 */
	private static final long serialVersionUID =1L;

	/**
	 * 起動経路を判別するための情報
	 * アイコン起動(icon) / a3slist://経由(a3slist://) / a3s://経由(a3s://)
	 */
	static String intent = "";

	/**
	 * 速度計測用URL
	 */
	static String speedTestURL = "";

	/**
	 * サーバーデータを持つ
	 */
	static A3SList serverList = null;
	/**
	 * お気に入りリストを持つ
	 */
	static A3SList favoriteList = null;
	/**
	 * 履歴リストを持つ
	 */
	static A3SList historyList = null;

	/**
	 * URI情報
	 */
	static Uri uri = null;
	/**
	 * String form of a link, set by setUri(String) and read by getStringUri().
	 */
	static String ip = "";

	/**
	 * 速度計測データ(Mbps)
	 */
	static float Mbps = -1;

	/**
	 * 新着ファイルのレスポンス速度(ミリ秒)
	 */
	static long ResponseTime = -1;

	/**
	 * 端末のディスプレイ幅、高さ取得用変数
	 */
	static int displayHeight = 0;
	static int displayWidth = 0;

	/**
	 * ディスプレイの高さが小さいと判定する閾値(480ピクセル)
	 */
	static int DISPLAY_HEIGHT_IS_SMALL = 480;

	/**
	 * ボタン内文字サイズ
	 */
	static float BUTTON_CHARACTER_SIZE = 21;
	
	/**
	 * データ一覧のレイアウト
	 */
	static DataListLayout dataListLayout = null;
	
	// Getters
	public static String getIntent()
	{
		return intent;
	}
	public static String getSpeedTestURL()
	{
		return speedTestURL;
	}
	public static A3SList getA3SListServer()
	{
		return serverList;
	}
	public static A3SList getA3SListFavorite()
	{
		return favoriteList;
	}
	public static A3SList getA3SListHistory()
	{
		return historyList;
	}
	public static Uri getUri()
	{
		return uri;
	}
	/**
	 * Returns "" after setUri(Uri) or clear(), because both reset this field.
	 */
	public static String getStringUri() {
		return ip;
	}
	public static float getMbps()
	{
		return Mbps;
	}
	public static long getResponseTime()
	{
		return ResponseTime;
	}
	public static int getDisplayHeight()
	{
		return displayHeight;
	}
	public static int getDisplayWidth()
	{
		return displayWidth;
	}
	public static int getDiaplayHeightIsSmall()
	{
		return DISPLAY_HEIGHT_IS_SMALL;
	}
	public static float getButtonCharacterSize()
	{
		return BUTTON_CHARACTER_SIZE;
	}
	public static DataListLayout getDataListLayout() {
		return dataListLayout;
	}
	
	// Setters
	public static void setIntent(String intent)
	{
		StoreData.intent = intent;
	}
	public static void setSpeedTestURL(String speedTestURL)
	{
		StoreData.speedTestURL = speedTestURL;
	}
	
	public static void setA3SListServer(A3SList serverList)
	{
		StoreData.serverList = serverList;
	}
	public static void setA3SListFavorite(A3SList favoriteList)
	{
		StoreData.favoriteList = favoriteList;
	}
	public static void setA3SListHistory(A3SList historyList)
	{
		StoreData.historyList = historyList;
	}
	public static void setUri(Uri uri)
	{
		StoreData.uri = uri;
		// Clearing the string form means getUri() and getStringUri() never both hold a value from
		// the last call.
		StoreData.ip = "";
	}

	public static void setUri(String ip) {
		StoreData.ip = ip;
		// The reverse of the Uri overload: setting the string form drops any stored Uri.
		StoreData.uri = null;
	}

	public static void setMbps(float Mbps)
	{
		StoreData.Mbps = Mbps;
	}
	public static void setResponseTime(long ResponseTime)
	{
		StoreData.ResponseTime = ResponseTime;
	}
	public static void setDisplayHeight(int displayHeight)
	{
		StoreData.displayHeight = displayHeight;
	}
	public static void setDiaplayWidth(int displayWidth)
	{
		StoreData.displayWidth = displayWidth;
	}
	public static void setDiaplayHeightIsSmall(int DISPLAY_HEIGHT_IS_SMALL)
	{
		// The threshold can be changed despite its constant-style name; clear() puts it back to
		// 480.
		StoreData.DISPLAY_HEIGHT_IS_SMALL = DISPLAY_HEIGHT_IS_SMALL;
	}
	public static void setButtonCharacterSize(float BUTTON_CHARACTER_MIN_SIZE)
	{
		StoreData.BUTTON_CHARACTER_SIZE = BUTTON_CHARACTER_MIN_SIZE;
	}
	public static void setDataListLayout(DataListLayout dataListLayout) {
		StoreData.dataListLayout = dataListLayout;
	}

	/**
	 * 全ての項目を初期化
	 */
	public static void clear()
	{
		// Every value here matches the field's initializer, so after clear() the store looks like
		// it did at process start; Mbps and ResponseTime return to -1, the value they keep until a
		// successful measurement.
		StoreData.intent = "";
		StoreData.speedTestURL = "";
		StoreData.serverList = null;
		StoreData.favoriteList = null;
		StoreData.historyList = null;
		StoreData.uri = null;
		StoreData.ip = "";
		StoreData.Mbps = -1;
		StoreData.ResponseTime = -1;
		StoreData.displayHeight = 0;
		StoreData.displayWidth = 0;
		StoreData.DISPLAY_HEIGHT_IS_SMALL = 480;
		StoreData.BUTTON_CHARACTER_SIZE = 21;
		StoreData.dataListLayout = null;
	}
}

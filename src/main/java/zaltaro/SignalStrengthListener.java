/*
 * Turns network signal readings into a level from 0 to 4 and a localized status string for the
 * home menu. The flag passed to the constructor picks the source: 2 takes one Wi-Fi RSSI sample at
 * construction, while 1 or any other value takes none. Phone signal updates arrive through the
 * onSignalStrengthsChanged callback, which rewrites value and level and pushes a 3G-labelled text
 * to HomeMenu. Both paths share value and level, so whichever wrote last is what the getters and
 * getTextString see.
 */
package zaltaro;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import belsato.client.R;

import zaltaro.gui.HomeMenu;

public class SignalStrengthListener extends PhoneStateListener {
	private Context mainContext;
	private HomeMenu homeMenu;
	private SignalStrength strength;
	/**
	 * The code acts only on 1 and 2; 2 enables both the Wi-Fi reading and the Wi-Fi text in
	 * getTextString.
	 */
	private int flag;
	private int value;
	private int level;
	/**
	 * Set only when flag is 2; otherwise it stays zero.
	 */
	private int stateWiFi;

	public SignalStrengthListener(Context c, HomeMenu hm, int flagNetwork) {
		mainContext = c;
		homeMenu = hm;
		flag = flagNetwork;
		if (flag == 1) {

		} else {
			if (flag == 2) {
				WifiManager mMainWifi = (WifiManager) mainContext
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo mWiFiInfo = mMainWifi.getConnectionInfo();
				value = mWiFiInfo.getRssi();
				// Maps the RSSI in dBm onto five buckets, giving a level from 0 to 4 on the same
				// scale as the phone path.
				level = WifiManager.calculateSignalLevel(value, 5);
				stateWiFi = mMainWifi.getWifiState();
			}
		}
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		String signalText = "";
		strength = signalStrength;

		// Get gsm signal level
		if (strength.isGsm()) {
			// GSM strength is in ASU from 0 to 31, with 99 meaning unknown, which is why 99 maps
			// to no bars; e.g. 10 falls in 8 to 11 and gives level 3. Readings from 32 to 98, or
			// above 99, match no branch and leave level as it was.
			value = strength.getGsmSignalStrength();
			if (value < 3 || value == 99){
				level = 0;
				// level No Bars
			}else if (value >= 3 && value < 5){
				level = 1;
				// level One Bar
			}else if (value >= 5 && value < 8){
				level = 2;
				// level Two Bar
			}else if (value >= 8 && value < 12){
				level = 3;
				// level Three Bar
			}else if (value >= 12 && value < 32){
				level = 4;
				// level Full Bar
			}
		} else {
			// CDMA strength is in dBm, so less negative means stronger; e.g. -90 lies in -95 to
			// -86 and gives level 2. Every int matches one branch, so this path always rewrites
			// level.
			value = strength.getCdmaDbm();
			if (value < -100){
				level = 0;
			}else if (value >= -100 && value < -95){
				level = 1;
			}else if (value >= -95 && value < -85){
				level = 2;
			}else if (value >= -85 && value < -75){
				level = 3;
			}else if (value >= -75){
				level = 4;
			}
		}
		
		// Always uses the 3G label, even when flag is 2.
		if (level == 0)
			signalText = mainContext.getString(R.string.L_MENU_NETWORK_CONNECTING_3G) + " "
				+ mainContext.getString(R.string.L_MENU_SIGNAL_STRENGTH_0);

		if (level == 1)
			signalText = mainContext.getString(R.string.L_MENU_NETWORK_CONNECTING_3G) + " "
				+ mainContext.getString(R.string.L_MENU_SIGNAL_STRENGTH_1);

		if (level == 2)
			signalText = mainContext.getString(R.string.L_MENU_NETWORK_CONNECTING_3G) + " "
				+ mainContext.getString(R.string.L_MENU_SIGNAL_STRENGTH_2);

		if (level == 3)
			signalText = mainContext.getString(R.string.L_MENU_NETWORK_CONNECTING_3G) + " "
				+ mainContext.getString(R.string.L_MENU_SIGNAL_STRENGTH_3);

		if (level == 4)
			signalText = mainContext.getString(R.string.L_MENU_NETWORK_CONNECTING_3G) + " "
				+ mainContext.getString(R.string.L_MENU_SIGNAL_STRENGTH_4);
		
		// Updates the menu on every callback, even when level has not changed.
		homeMenu.setUserInfoText(signalText);
	}

	public int getValue(){
		return value;
	}
	
	public int getLevel(){
		return level;
	}
	
	/**
	 * Returns an empty string unless flag is 2; then it pairs the Wi-Fi label with the current
	 * level, which a later phone callback may already have replaced.
	 */
	public String getTextString() {
		String text = "";

		if (flag == 1) {

		} else {
			if (flag == 2) {
				if (level == 0)
					text = mainContext
							.getString(R.string.L_MENU_NETWORK_CONNECTING_WIFI)
							+ " "
							+ mainContext
									.getString(R.string.L_MENU_SIGNAL_STRENGTH_0);

				if (level == 1)
					text = mainContext
							.getString(R.string.L_MENU_NETWORK_CONNECTING_WIFI)
							+ " "
							+ mainContext
									.getString(R.string.L_MENU_SIGNAL_STRENGTH_1);

				if (level == 2)
					text = mainContext
							.getString(R.string.L_MENU_NETWORK_CONNECTING_WIFI)
							+ " "
							+ mainContext
									.getString(R.string.L_MENU_SIGNAL_STRENGTH_2);

				if (level == 3)
					text = mainContext
							.getString(R.string.L_MENU_NETWORK_CONNECTING_WIFI)
							+ " "
							+ mainContext
									.getString(R.string.L_MENU_SIGNAL_STRENGTH_3);

				if (level == 4)
					text = mainContext
							.getString(R.string.L_MENU_NETWORK_CONNECTING_WIFI)
							+ " "
							+ mainContext
									.getString(R.string.L_MENU_SIGNAL_STRENGTH_4);
			}
		}

		return text;
	}
	
	/**
	 * Holds the WifiManager state read at construction; nothing refreshes it later.
	 */
	public int getStateWiFi(){
		return stateWiFi;
	}
 
}

/*
 * Identifies the mobile carrier from the device's network operator name and gives each carrier a
 * string code. getInstance lowercases the name and returns the first carrier whose keyword it
 * contains, or UNKNOWN.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 通信キャリアを示す列挙型。
 */
enum SpCarrier
{
	/**
	 * 不明。
	 */
	UNKNOWN("0"),

	/**
	 * NTT Docomo。
	 */
	NTT_DOCOMO("1"),

	/**
	 * KDDI/au。
	 */
	KDDI_AU("2"),

	/**
	 * SoftBank。
	 */
	SOFTBANK("3"),

	/**
	 * NTT フレッツ。
	 */
	NTT_FLETS("7");

	private String mCode;

	private SpCarrier(String code)
	{
		mCode = code;
	}

	/**
	 * このオブジェクトのコードを返す。
	 *
	 * @return このオブジェクトのコード。
	 */
	public String getCode()
	{
		return mCode;
	}

	/**
	 * ネットワークオペレータ名から{@link SpCarrier}を返す。
	 *
	 * @param context コンテキスト。
	 * @return {@link SpCarrier#NTT_DOCOMO}、{@link SpCarrier#KDDI_AU}、{@link SpCarrier#SOFTBANK}、{@link SpCarrier#NTT_FLETS}、または{@link SpCarrier#UNKNOWN}。
	 */
	public static SpCarrier getInstance(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorName = telephonyManager.getNetworkOperatorName().toLowerCase();

		// Checks run in this order, so a name containing both "docomo" and "kddi" maps to
		// NTT_DOCOMO.
		if (operatorName.indexOf("docomo") >= 0)
		{
			return NTT_DOCOMO;
		}
		else if (operatorName.indexOf("kddi") >= 0)
		{
			return KDDI_AU;
		}
		else if (operatorName.indexOf("softbank") >= 0)
		{
			return SOFTBANK;
		}
		else if (operatorName.indexOf("flets") >= 0)
		{
			return NTT_FLETS;
		}

		return UNKNOWN;
	}
}

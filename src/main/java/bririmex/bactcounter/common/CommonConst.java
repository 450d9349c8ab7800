/*
 * Shared constants: column keys, a resource URI prefix, printf patterns for viable count,
 * dilution, sample volume and colony count, two limits, and float markers for the smear-volume
 * input check.
 */
package bririmex.bactcounter.common;

public interface CommonConst {
	// カラムキー
	public static final String KEY_SAMPLENAME = "samplename";
	public static final String KEY_VIABLECOUNT = "viablecount";
	public static final String KEY_DATE = "date";
	public static final String KEY_RANGE = "range";
	public static final String RESOURCE_URL = "android.resource://bririmex.bactcounter/";
	
	/**
	 * Scientific notation with two decimals, e.g. 12345.0 formats as 1.23e+04.
	 */
	public static final String VIABLECOUNT_SIMPLE_FORM = "%4.2e";
	
	public static final String DILUTIONRATE12_DSP_FORM = "希釈： %de+%02d";
	/**
	 * Two longs joined as mantissa and exponent, e.g. 1 and 3 give 1e+03.
	 */
	public static final String DILUTIONRATE12_SIMPLE_FORM = "%de+%02d";
	
	public static final String SAMPLEVOLUME_DSP_FORM = "試料量： %4.2f";
	public static final String SAMPLEVOLUME_SIMPLE_FORM = "%4.2f";
	public static final String BACTCUONT_DSP_FORM = "カウント： %d";
	public static final String BACTCUONT_SIMPLE_FORM = "%d";
	
	public static final int COUNT_MAX = 999;
	public static final int LIST_MAX = 100;
	
	// 塗抹量 入力チェック用定数
	public static final float INPUT_OK = 1.0f;					// OK
	public static final float INPUT_NG = 0.5f;					// NG
}

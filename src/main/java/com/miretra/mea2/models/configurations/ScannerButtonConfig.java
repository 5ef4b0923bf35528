package com.miretra.mea2.models.configurations;

import android.os.Parcelable;

import com.miretra.mea2.models.AppData;

import java.util.List;

/**
 * Implementers must provide a Parcelable CREATOR.
 */
public interface ScannerButtonConfig extends Parcelable {
	public Integer getTopTitleColor();
	public Integer getBottomTextColor();
	public Integer getBgColor();
	
	/**
	 * If not set, will play sound
	 */
	public boolean isSoundEnabled();
	
	/**
	 * Time during which duplicates should be ignored,
	 * eg, once a code has been scanned, it cannot be scanned again before this time expires
	 */
	public Integer getDuplicateTimeout();
	
	/**
	 * Scanner's top title text
	 */
	public String getTopTitle();
	
	/**
	 * Scanner's bottom text
	 */
	public String getBottomText();
	
	/**
	 * If set, will mandate vcard contact fields to be set by delegate
	 */
	public List<String> getVcardFields();
	
	/**
	 * Whether urls should be opened or not
	 */
	public boolean openUrlsEnabled();
	
	/**
	 * Whether urls should be opened externally or internally
	 */
	public boolean openUrlsExternally();
	
	/**
	 * Lets the caller supply AppData, which the parcel itself does not carry.
	 */
	public void setAppData(AppData appData);
}

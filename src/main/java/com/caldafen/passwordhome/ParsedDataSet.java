package com.caldafen.passwordhome;

/**
 * One entry of the version list: the element that holds versionCode and versionName, and their texts.
 */
public class ParsedDataSet {
	private String parentTag = "";
	private String versionCode;
	private String versionName;

	public ParsedDataSet(String parentTag) {
		this.parentTag = parentTag;
	}

	public String getParentTag() {
		return parentTag;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}

package jp.selvedex.mbg.pioneerkit.common.aidl;

parcelable ExtLocationInfo;

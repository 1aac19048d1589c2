package jp.selvedex.ce.aam2.AAM2Kit.common.aidl;

parcelable AAM2LocationIner;

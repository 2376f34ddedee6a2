/*
 * Holds app-wide constants for service types, consultation types, a conversation title length and
 * the coin amount added on sign-in.
 */
package com.alderen.mobile.android.fzzs.patient.config;

public class SYSConstants {

	public static final int SERVICETYPE_UNKNOWN = 0;
	/**
	 * Each non-zero service type is a distinct power of two, so each one uses its own bit, and
	 * zero stands for unknown.
	 */
	public static final int SERVICETYPE_FIRSTFREE = 1;
	public static final int SERVICETYPE_FREE = 2;
	public static final int SERVICETYPE_VIP = 4;
	public static final int SERVICETYPE_URGENT = 8;

	/**
	 * 咨询类型：咨询中
	 */
	public static final int CONSULTTYPE_CONSULTING = 1;
	/**
	 * 咨询类型：结果反馈
	 */
	public static final int CONSULTTYPE_RESULTFEEDBACK = 2;

	public static final int CONVERSATION_TITLELENGTH = 10;

	public static final double SIGN_IN_ADD_COIN = 0.1d;

}

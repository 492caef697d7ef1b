/*
 * Holds shared constants for the plan feature: integer codes for alert and task status,
 * two-character string codes for plan types, and the text names of alert, task, item and category
 * fields. All are compile-time constants, so their values are copied into the code that uses them
 * when it is compiled, and a changed value only takes effect once that code is recompiled.
 */
package com.jalsavel.semihealth.util;

/**
 * Alert status uses 1 and 2 and task status uses 1, 2 and 3, so the same number means a different
 * state in each group; compare a value only against the constants of its own group. Plan type
 * codes are strings such as "01", so compare them with equals, because == checks identity and not
 * content.
 */
public class KSPlanKey {
	/**
	 * 待完成
	 */
	public static final int PLAN_ALERTSTATUS_NOTCHECK = 1;
	/**
	 * 已完成
	 */
	public static final int PLAN_ALERTSTATUS_CHECKED = 2;
	/**
	 * 进行中
	 */
	public static final int PLAN_TASKSTATUS_DOING = 1;
	/**
	 * 已放弃
	 */
	public static final int PLAN_TASKSTATUS_BREAKOFF = 2;
	/**
	 * 已完成
	 */
	public static final int PLAN_TASKSTATUS_FINISHED = 3;
	/**
	 * 运动推荐
	 */
	public static final String PLAN_TYPE01 = "01";
	/**
	 * 饮食推荐
	 */
	public static final String PLAN_TYPE02 = "02";
	/**
	 * 药膳推荐
	 */
	public static final String PLAN_TYPE03 = "03";
	/**
	 * 穴位按摩推荐
	 */
	public static final String PLAN_TYPE04 = "04";
	/**
	 * 自定义
	 */
	public static final String PLAN_TYPE99 = "99";
	
	/**
	 * Key values are exact, case-sensitive text, so a change in letter case gives a different key.
	 */
	public static final String ALERT_ID = "alertId";
	public static final String ALERT_TITLE = "alertTitle";
	public static final String ALERT_DATE = "alertDate";
	public static final String ALERT_CONTENT = "alertContent";
	
	public static final String TASK_ID = "taskId";
	public static final String TASK_CANCHALLENGE = "canChallenge";
	public static final String TASK_TARGETTIMES = "targetTimes";
	public static final String TASK_FINISHTIMES= "finishTimes";
	public static final String TASK_PROGRESSPOINT = "progressPoint";
	public static final String TASK_PUSHTIME = "pushTime";
	public static final String TASK_PUSHENABLE = "pushEnable";
	public static final String TASK_FINISHDATE = "finishDate";
	public static final String TASK_TOTALPOINT = "totalPoint";
	public static final String TASK_STATUS = "status";
	public static final String TASK_LASTDATE = "lastDate";
	
	public static final String ITEM_OBJ = "phyItem";
	public static final String ITEM_TYPE = "itemType";
	public static final String ITEM_BASEPOINT = "basePoint";
	public static final String ITEM_TOTALTIMES = "totalTimes";
	public static final String ITEM_PIC = "itemPic";
	public static final String ITEM_NAME = "itemName";
	public static final String ITEM_ID = "itemId";
	public static final String ITEM_TIMESPERDAY = "timesPerDay";
	public static final String ITEM_EFFECT = "itemEffect";
	public static final String ITEM_FOLLOWERS = "followers";
	public static final String ITEM_CONTENT = "itemContent";
	public static final String ITEM_TARGETDAYS = "targetDays";
	
	public static final String PHY_OBJ = "phyCtg";
	public static final String PHY_ID = "phyId";
	public static final String PHY_PIC = "phyPic";
	public static final String PHY_NAME = "phyName";
	public static final String PHY_INTRO = "phyIntro";
	public static final String PHY_EFFECT = "phyEffect";
}

/*
 * App-wide constants: reading-type codes, a version tag, a points figure, and the fixed texts for
 * the task rules and for sharing the home result and tongue-image results.
 */
package com.jalsavel.semihealth.util;

/**
 * 宏观常量
 */
public class KSDefault {

	//阅读类型
	public static final int READTYPE_REPORT = -1;
	/**
	 * Reading types run from -1 through 13 with no gaps, so the next free code is 14.
	 */
	public static final int READTYPE_COMM = 0;
	public static final int READTYPE_WOMAN = 1;
	public static final int READTYPE_MAN = 2;
	public static final int READTYPE_OLDER = 3;
	public static final int READTYPE_CHILD = 4;
	public static final int READTYPE_DUANWU = 5;
	public static final int READTYPE_FATHER = 6;
	public static final int READTYPE_GIRL = 7;
	public static final int READTYPE_MOTHER = 8;
	public static final int READTYPE_PARENT = 9;
	public static final int READTYPE_KNOWLEDGE = 10;
	public static final int READTYPE_TOPIC_WOMAN = 11;
	public static final int READTYPE_QUESTION = 12;
	public static final int READTYPE_EAT = 13;
	
	public static final String VERSIONTYPE = "comm";
	public static final int MARKET_POINTS = 500;
	/*-----------任务规则--------------*/
	public static final String TONGUE_FIELD_TASKRULE = 
	"1.执行天数越多，所得积分就越多。\n"
	+"2.执行周期为七天。\n"
	+"3.贵在坚持不懈，加油吧！";
	/*-----------首页分享--------------*/
	public static final String TONGUE_FIELD_SHAREHOMETITLE = "分享给朋友，求个红包吧！";
	/**
	 * Absolute address, so getAbsoluteUrl would return it unchanged.
	 */
	public static final String TONGUE_FIELD_SHAREHOMEURL = "http://www.share.example/";
	/**
	 * Entries are separated by ";" and each is "threshold:text", with thresholds falling 80, 75,
	 * 70, 60, 0. Matched top-down, a score of 72 first reaches the 70 entry, and 0 catches any
	 * non-negative score.
	 */
	public static final String TONGUE_FIELD_SHAREHOMECONTENT = "80:昨晚睡得香，精神焕发（想约会差个红包）！"
	+";75:今天身体有点疲劳，求鼓励，求个红包吧！"
	+";70:今天有点烦躁，别搞我，求红包安慰！"
	+";60:今天状态不好，求伺候，求个红包吧！"
	+";0:妈蛋，这结果不能接受，药不能停，求红包买药！";
	
	/*-----------舌像分享--------------*/
	public static final String TONGUE_FIELD_SHAREBOYTIPGOOD = "肺功能显示，我能吹破一个牛皮，你能吗！";
	/**
	 * Sixteen texts: boy and girl, each over tip, middle, side and root, each as a GOOD and BAD
	 * pair.
	 */
	public static final String TONGUE_FIELD_SHAREBOYTIPBAD = "抽烟抽太多，谁能拯救我的肺！";
	public static final String TONGUE_FIELD_SHAREBOYMIDDLEGOOD = "脾胃好，吃的根本停不下来。";
	public static final String TONGUE_FIELD_SHAREBOYMIDDLEBAD = "老板，最近工作太累，肠胃不好，吃不下饭，求加薪！";
	public static final String TONGUE_FIELD_SHAREBOYSIDEGOOD = "肝太好了不是我的错，喝5斤白酒也没事，你也试试！";
	public static final String TONGUE_FIELD_SHAREBOYSIDEBAD = "肝火太旺，谁来管管我的暴脾气啊。";
	public static final String TONGUE_FIELD_SHAREBOYROOTGOOD = "我的肾棒棒的，能量满满，根本停不下来！";
	public static final String TONGUE_FIELD_SHAREBOYROOTBAD = "最近肾不太好，嗨咻过度，得悠着点~~~";
	/**
	 * Girl texts follow the boy order, so each girl name is a boy name with BOY replaced by GIRL.
	 */
	public static final String TONGUE_FIELD_SHAREGIRLTIPGOOD = "肺功能显示，您有狮吼功的潜质，分分钟称霸家庭一把手";
	public static final String TONGUE_FIELD_SHAREGIRLTIPBAD = "肺功能显示，我属于林黛玉型，你会怜香惜玉吗？";
	public static final String TONGUE_FIELD_SHAREGIRLMIDDLEGOOD = "脾胃好，吃的根本停不下来，但身材依旧萌萌哒。";
	public static final String TONGUE_FIELD_SHAREGIRLMIDDLEBAD = "最近减肥，把脾胃给饿坏，求安慰……";
	/**
	 * Identical to the boy SIDEGOOD text, but a separate constant, so editing one leaves the other
	 * as it is.
	 */
	public static final String TONGUE_FIELD_SHAREGIRLSIDEGOOD = "肝太好了不是我的错，喝5斤白酒也没事，你也试试！";
	public static final String TONGUE_FIELD_SHAREGIRLSIDEBAD = "肝火太旺，谁来收服我的公主脾气啊。";
	public static final String TONGUE_FIELD_SHAREGIRLROOTGOOD = "我的肾棒棒的，健康就是任性！";
	public static final String TONGUE_FIELD_SHAREGIRLROOTBAD = "最近肾不太好，也没人来关心我……";
}

/*
 * Shared names and numeric codes for the community feature's topics, replies, follows, circles and
 * one page. String constants give field names, and int constants give the values those fields
 * take.
 */
package com.jalsavel.semihealth.util;

/**
 * 社区接口关键字
 */
public class KSCircleKey {

	//topic对象
	public static final String TOPIC_TPID ="tpId";//帖子ID
	public static final String TOPIC_TPCONTENT ="tpContent";//帖子内容
	public static final String TOPIC_TPADDTIME ="tpAddTime";//添加时间
	public static final String TOPIC_TPREPLYS ="tpReplys";//回复列表
	public static final String TOPIC_TPFAVOURS ="tpFavours";//赞数量
	public static final String TOPIC_TPPICS ="tpPics";//图片列表
	public static final String TOPIC_CACHELIST ="tpCacheList";//缓存图片列表
	
	//reply对象
	public static final String REPLY_REID ="reId";//回复ID
	public static final String REPLY_RECONTENT ="reContent";//回复内容
	public static final String REPLY_READDTIME ="reAddTime";//回复时间
	public static final String REPLY_REUSERID ="reUserId";//回复者ID
	public static final String REPLY_REUSERINFO ="reUserInfo";//回复者信息
	public static final String REPLY_REFAVOURS ="reFavours";//回复赞数
	public static final String REPLY_RETYPE ="reType";//回复类型
	
	/**
	 * Reply type codes start at 1, so 0 matches neither type.
	 */
	public static final int REPLY_TYPE_NORMAL = 1;  //普通回复
	public static final int REPLY_TYPE_GOOD = 2;//赞回复
	
	//attention关注对象
	public static final String ATTENTION_USERID ="userId";//用户ID
	public static final String ATTENTION_USERINFO ="userInfo";//用户信息
	public static final String ATTENTION_ATUSERID ="atUserId";//被关注用户ID
	public static final String ATTENTION_ATUSERINFO ="atUserInfo";//被关注用户信息
	public static final String ATTENTION_ATSTATUS ="atStatus";//关注状态
	public static final String ATTENTION_ATADDTIME ="atAddTime";//添加时间
	public static final String ATTENTION_ATCHANGETIME ="atChangeTime";//修改时间
	/**
	 * Follow status codes also start at 1, so 0 is neither an active nor a cancelled follow.
	 */
	public static final int ATTENTION_STATUS_NORMAL = 1;  //正常关注
	public static final int ATTENTION_STATUS_CANCLE = 2;//取消关注
	/**
	 * Two query type codes, told apart only by their values 1 and 2.
	 */
	public static final int ATTENTION_QUERYTYPE1 = 1;
	public static final int ATTENTION_QUERYTYPE2 = 2;
	
	//circle对象
	public static final String CIRCLE_CIID ="ciId";//圈子ID
	public static final String CIRCLE_CINAME ="ciName";//圈子名称
	/**
	 * The number, remark and picture keys keep the "ci" prefix shared by each circle field name.
	 */
	public static final String CIRCLE_CINUMBER ="ciNumber";
	public static final String CIRCLE_CIREMARK ="ciRemark";
	public static final String CIRCLE_CIPIC ="ciPic";
	public static final String CIRCLE_CITYPE ="ciType";//圈子类型
	/**
	 * Circle type codes follow the same 1-based numbering as the reply and follow codes.
	 */
	public static final int CIRCLE_TYPE_NORMAL = 1; 
	public static final int CIRCLE_TYPE_DINGNING = 2; 
	
	//微信页面
	public static final String WITHME_TPINFO ="tpInfoForm";//帖子对象
	public static final String WITHME_REPLYS ="replyForms";//回复列表
}

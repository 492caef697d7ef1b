/*
 * Collects the server base addresses and request paths the app uses as string constants: two hosts
 * and many relative paths grouped by prefix, such as /app/appuser, /app/diseasetest, /tongue,
 * /tongue2, /liliao, /tongue/doctor, /tongue/read, /tongue/monitor, /tongue/my and /tongue/habit.
 * Every path starts with a slash and neither host ends with one, so a host followed directly by a
 * path forms a complete address. The values are compile-time constants and are copied into each
 * caller when it is compiled.
 */
package com.jalsavel.semihealth.util;

/**
 * Has only static constants and no methods, so it is used only through its fields.
 */
public class KSUrl {
	/**
	 * Both hosts carry a port after the colon; changing the host or port here changes the base for
	 * every path joined to it.
	 */
	public static final String URL_HOST2 = "https://server-b.example:84"; //体检APP服务器网址
	/**
	 * No path in this class is tied to a particular host, so the code that builds the full address
	 * decides which of the two hosts a path goes to.
	 */
	public static final String URL_HOST = "https://server-a.example:84"; //草体服务器网址

	/**
	 * 版本更新
	 */
	public static final String URL_UPDATE = "/app/appuser/update.htm";
	/**
	 * 登录url
	 */
	public static final String URL_LOGIN = "/app/appuser/login.htm";
	/**
	 * 遇到错误时
	 */
	public static final String URL_ERROR = "/app/apperror/save.htm";
	/**
	 * 获取扫描图片地址URL
	 */
	public static final String URL_DOTRY_SCAN = "/tongue/scanimg.htm";
	/**
	 * 留言板地址
	 */
	public static final String URL_SUGGESTION = "/app/appuser/feedback.htm";
	/**
	 * 注册地址
	 */
	public static final String URL_REGISTER = "/app/appuser/regist.htm";
	/**
	 * 验证码URL
	 */
	public static final String URL_VERIFY = "/app/appuser/verify.htm";
	/**
	 * 再次发送验证码URL
	 */
	public static final String URL_REVERIFY = "/app/appuser/reverify.htm";
	/**
	 * 疾病检测URL
	 */
	public static final String URL_SEEKTEST_LOAD = "/app/diseasetest/load.htm";
	/**
	 * 疾病检测全部分类URL
	 */
	public static final String URL_SEEKTEST_QUERYALL = "/app/diseasetest/queryall.htm";
	/**
	 * 提交积分URL
	 */
	public static final String URL_ADDPOINTS = "/app/appuser/addPoints.htm";
	/**
	 * 解读食物查询详情地址
	 */
	public static final String URL_DOTRY_FOOD_DETAIL = "/tongue/loadfoodinfo.htm";
	/**
	 * 获取解材的图标
	 */
	public static final String URL_LOADTONGUEHIS = "/tongue/loadtonguehis.htm";
	/**
	 * 获取 检测历史
	 */
	public static final String URL_QUERYLASTEXAMHIS = "/tongue/querylastexamhis.htm";
	/**
	 * 查询最后的几次检测记录
	 */
	public static final String URL_QUERYTONGUEHIS = "/tongue/querytonguehis.htm";
	/**
	 * 获取属性分别
	 */
	public static final String URL_LOADSYSPROPERTY = "/tongue/loadSysProperty.htm";
	/**
	 * 获取体检详情
	 */
	
	public static final String URL_DOTRY_TONGUE_ANALYSE="/tongue/getTongueAnalyse.htm";
	/**
	 * 提交问题问卷
	 */
	public static final String URL_DOTRY_ASK = "/tongue/answerresult.htm";
	/**
	 * 获取舌苔日历url
	 */
	public static final String URL_TONGUECALENDAR = "/tongue/tonguecalendar.htm";
	/**
	 * 获取舌苔历史曲线URL
	 */
	public static final String URL_TONGUECURVE = "/tongue/tonguecurve.htm";
	/**
	 * 获取舌像 最新版的
	 */
	public static final String URL_DOTRY2_SCAN = "/tongue2/scanimg.htm";
	/**
	 * The /tongue2 paths run parallel to /tongue paths for similar actions, for example
	 * URL_TONGUECALENDAR2 and URL_TONGUECALENDAR differ only in their first segment, so choosing
	 * the constant chooses which path set is called.
	 */
	public static final String URL_TONGUECALENDAR2 = "/tongue2/tonguecalendar.htm";
	public static final String URL_TONGUECALENDAR2DAY = "/tongue2/tonguecalendarday.htm";
	public static final String URL_TONGUECURVE2 = "/tongue2/tonguecurve.htm";
	public static final String URL_DOTRY2_QUESTION="/tongue2/questionList.htm";
	public static final String URL_DOTRY2_QUESTIONANALYSE="/tongue2/questionAnalyse.htm";
	public static final String URL_DOTRY2_RESULTLIST = "/tongue2/resultList.htm";

	/**
	 * The tizhi paths form their own /tongue2 group: one list path, two ask paths and two result
	 * paths, the last four told apart only by the One and Two endings.
	 */
	public static final String URL_DOTRY2_TIZHILIST = "/tongue2/tizhiList.htm";
	public static final String URL_DOTRY2_TIZHIASKONE = "/tongue2/tizhiAskOne.htm";
	public static final String URL_DOTRY2_TIZHIASKTWO = "/tongue2/tizhiAskTwo.htm";
	public static final String URL_DOTRY2_TIZHIRESULTONE = "/tongue2/tizhiResultOne.htm";
	public static final String URL_DOTRY2_TIZHIRESULTTWO = "/tongue2/tizhiResultTwo.htm";

	
	/**
	 * 更新手机GCMToken
	 */
	
	public static final String URL_UPDATETOKEN="/app/appuser/updateDeviceToken.htm";
	
	/**
	 * Shares the /app/appuser prefix with the login, register, verify and device token paths.
	 */
	public static final String URL_UPLOADPHOTO ="/app/appuser/uploadphoto.htm";
	/**
	 * 体质调理方案URL
	 */
	public static final String URL_PLAN_ADVICEITEMS = "/liliao/getRecommendPhyItems.htm";
	/**
	 * All plan paths share the /liliao prefix, so moving that feature to another prefix means
	 * changing each constant in this block.
	 */
	public static final String URL_PLAN_ALLTYPES = "/liliao/getPhyList.htm";
	public static final String URL_PLAN_TYPELIST = "/liliao/getPhyItemList.htm";
	public static final String URL_PLAN_ITEMDETAIL = "/liliao/getPhyItem.htm";
	public static final String URL_PLAN_ALLTASKS = "/liliao/getMyPhyTaskList.htm";
	public static final String URL_PLAN_ALLFINISHS = "/liliao/getMyPhyTaskFinish.htm";
	public static final String URL_PLAN_TASKADD = "/liliao/addPhyTask.htm";
	public static final String URL_PLAN_TASKDEL = "/liliao/deleteMyPhyTask.htm";
	public static final String URL_PLAN_TASKDETAIL = "/liliao/getMyPhyTask.htm";
	public static final String URL_PLAN_TASKDO = "/liliao/finishOneTime.htm";
	/**
	 * Differs from URL_PLAN_TASKDO only by the NotChallenge ending, so the two are easy to mix up
	 * when copied.
	 */
	public static final String URL_PLAN_TASKDONOTCHALLENGE = "/liliao/finishOneTimeNotChallenge.htm";
	public static final String URL_PLAN_GETALERTLIST = "/liliao/getAlertList.htm";
	public static final String URL_PLAN_GETALERTCOUNT = "/liliao/getAlertCount.htm";
	public static final String URL_PLAN_DELETEALERTMSG = "/liliao/deleteAlertMsg.htm";
	public static final String URL_PLAN_TASKUPDATE_PUSH = "/liliao/updatePhyTaskPush.htm";
	public static final String URL_PLAN_DOFAVOURSITEM = "/liliao/doFavoursItem.htm";
	public static final String URL_PLAN_DOFAVOURS = "/liliao/doFavoursReply.htm";
	/**
	 * The /liliao reply and favour paths differ from the same-named /tongue and /tongue/read paths
	 * only in their prefix, for example /liliao/queryReplys.htm against /tongue/queryReplys.htm,
	 * so the prefix in the constant decides which set is called.
	 */
	public static final String URL_PLAN_QUERYREPLYS = "/liliao/queryReplys.htm";
	public static final String URL_PLAN_ADDREPLY = "/liliao/addReply.htm";
	public static final String URL_PLAN_DELETEREPLY = "/liliao/deleteReply.htm";
	public static final String URL_PLAN_TYPELISTBYTAG = "/liliao/getPhyItemListByTag.htm";

	/**
	 * 名医咨询URL
	 */
	public static final String URL_ONLINEASK_QUERYDOCTOR = "/tongue/doctor/queryDoctor.htm"; //名医列表
	/**
	 * Every consultation path sits under /tongue/doctor, so none of them collides with the circle
	 * paths that sit directly under /tongue.
	 */
	public static final String URL_ONLINEASK_INASKDOCTORS = "/tongue/doctor/inAskDoctors.htm"; //咨询列表
	public static final String URL_ONLINEASK_ADDQUESTION = "/tongue/doctor/addQuestion.htm"; //发起提问
	public static final String URL_ONLINEASK_LOADQUESTION = "/tongue/doctor/loadQuestion.htm"; //获取问题
	public static final String URL_ONLINEASK_QUERYQUESTION = "/tongue/doctor/queryQuestion.htm"; //问题列表
	public static final String URL_ONLINEASK_ADDANSWER = "/tongue/doctor/addAnswer.htm"; //追问回复
	public static final String URL_ONLINEASK_QUERYDOCTORREPLYS = "/tongue/doctor/queryDoctorReplys.htm"; //获取回复列表
	public static final String URL_ONLINEASK_ADDDOCTORREPLY = "/tongue/doctor/addDoctorReply.htm"; //添加回复
	public static final String URL_ONLINEASK_ALERTMSG = "/tongue/doctor/alertMsg.htm"; //标记消息已读

	
	/**
	 * 阅读URL
	 */
	public static final String URL_READ_QUERYREAD = "/tongue/read/queryRead.htm";
	/**
	 * The reading group has its own queryReplys, addReply and doFavoursReply under /tongue/read,
	 * kept apart from the circle versions of the same names under plain /tongue.
	 */
	public static final String URL_READ_ADDTIMES = "/tongue/read/addReadTimes.htm";
	public static final String URL_READ_DOFAVOURSREAD = "/tongue/read/doFavoursRead.htm";
	public static final String URL_READ_QUERYREPLYS = "/tongue/read/queryReplys.htm";
	public static final String URL_READ_ADDREPLY = "/tongue/read/addReply.htm";
	public static final String URL_READ_DOFAVLURSREPLY = "/tongue/read/doFavoursReply.htm";
	public static final String URL_READ_GETLASTRECORDTIME = "/tongue/read/getLastRecordReadTime.htm";
	
	/**
	 * 朋友圈URL
	 */
	public static final String URL_CIRCLE_CIRCLELIST = "/tongue/getCircleList.htm";
	/**
	 * Circle paths sit directly under /tongue with no extra segment, so they share that level with
	 * the scan, history, calendar and curve paths above and a new circle path must not reuse one
	 * of those names.
	 */
	public static final String URL_CIRCLE_QUERYTOPICSNEW = "/tongue/queryTopicsNew.htm";
	public static final String URL_CIRCLE_QUERYTOPICS = "/tongue/queryTopics.htm";
	public static final String URL_CIRCLE_GETTOPICINFO = "/tongue/getTopicInfo.htm";
	public static final String URL_CIRCLE_PUBLISHTOPIC = "/tongue/publishTopic.htm";
	public static final String URL_CIRCLE_DOFAVOURSTOPIC = "/tongue/doFavoursTopic.htm";
	public static final String URL_CIRCLE_QUERYREPLYS = "/tongue/queryReplys.htm";
	public static final String URL_CIRCLE_ADDREPLY = "/tongue/addReply.htm";
	public static final String URL_CIRCLE_COUNTWITHME = "/tongue/countWithme.htm";
	public static final String URL_CIRCLE_QUERYWITHME = "/tongue/queryWithme.htm";
	public static final String URL_CIRCLE_DELETETOPIC = "/tongue/deleteTopic.htm";
	public static final String URL_CIRCLE_DELETEWITHME = "/tongue/deleteWithme.htm";
	
	/**
	 * The hot topic and attention paths follow the same /tongue level; attention has separate
	 * paths to add, cancel, load, query and count.
	 */
	public static final String URL_CIRCLE_QUERYTOPICSHOT = "/tongue/queryTopicsHot.htm";
	public static final String URL_CIRCLE_ADDATTENTION = "/tongue/addAttention.htm";
	public static final String URL_CIRCLE_CANCLEATTENTION = "/tongue/cancleAttention.htm";
	public static final String URL_CIRCLE_LOADATTENTION = "/tongue/loadAttention.htm";
	public static final String URL_CIRCLE_QUERYATTENTION = "/tongue/queryAttention.htm";
	public static final String URL_CIRCLE_QUERYATTENTIONCOUNT = "/tongue/queryAttentionCount.htm";
	
	/**
	 * The last-topics and add-number paths are also circle paths under plain /tongue, named with
	 * the word Circle inside the path.
	 */
	public static final String URL_CIRCLE_CIRCLELASTTOPICS = "/tongue/getCircleLastTopics.htm";
	public static final String URL_CIRCLE_ADDNUMBER = "/tongue/addCircleNumber.htm";
	
	/**
	 * These two share their path names with the /liliao reply paths and differ from them only in
	 * prefix, so editing one set does not change the other.
	 */
	public static final String URL_CIRCLE_DOFAVOURSREPLY = "/tongue/doFavoursReply.htm";
	public static final String URL_CIRCLE_DELETEREPLY = "/tongue/deleteReply.htm";
	
	/**
	 * 倾听服务
	 */
	public static final String URL_MONITOR_REQUESTMONITOR="/tongue/monitor/requestMonitor.htm";
	/**
	 * Listening service paths all sit under /tongue/monitor and cover requesting, querying,
	 * accepting and deleting.
	 */
	public static final String URL_MONITOR_QUERYMONITOR="/tongue/monitor/queryMonitor.htm";
	public static final String URL_MONITOR_ACCETPMONITOR="/tongue/monitor/acceptMonitor.htm";
	public static final String URL_MONITOR_DELETEMONITOR="/tongue/monitor/deleteMonitor.htm";
	
	/**
	 * 每日一测
	 */
	public static final String URL_MY_RECOMMENDS = "/tongue/my/recommends.htm";
	
	/**
	 *体质自检
	 */
	public static final String URL_HABIT_GETHABITITEMS = "/tongue/habit/getHabitItems.htm";

}

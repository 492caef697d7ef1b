/*
 * Shared constant values: string keys that name fields in JSON replies, request parameters, stored
 * settings and extras, plus int codes for scores, statuses, message kinds and request or result
 * codes. The class has only static fields and no methods. Many keys share the same text; for
 * example, DATA, HTTP_DATA, PARAM_DATA and KEY_DATA are all "data". Constants with equal values
 * are therefore interchangeable at runtime, and no check can tell which name was used. Several int
 * groups also reuse the same numbers, so a code only means something next to the field it came
 * from.
 */
package com.jalsavel.semihealth.util;

/**
 * The class has only static fields and the implicit public constructor. An instance would carry no
 * state of its own.
 */
public class KSKey {

	/**
	 * The gender codes are the strings "0" and "1", not ints. They match only through equals
	 * against string values; an int 0 would never match.
	 */
	public static final String KEY_GENDERMAN = "0";
	public static final String KEY_GENDERWOMAN = "1";
	
	public static final String DEF_100X100 = "100x100";

	/** 顶部标题 */
	public static final String TITLE = "title";

	/** 响应内容 */
	public static final String DATA = "data";

	/** json类型响应内容的key */
	public static final String HTTP_STATUS = "status";
	/**
	 * HTTP_DATA has the same text as DATA, and HTTP_PAGEDATAS has the same text as
	 * PAGER_CURPAGEDATAS. The success code HTTP_SUCCESS above is the int 8, not a string, so it is
	 * compared as a number.
	 */
	public static final String HTTP_RESULT = "result";
	public static final String HTTP_CODE = "statusCode";
	public static final String HTTP_MSG = "msg";
	public static final String HTTP_DATA = "data";
	public static final String HTTP_PAGEDATAS = "curPageDatas";

	/**
	 * These four region names are upper case. The same regions appear in camel case (Root, Side,
	 * Middle, Tip) inside the TONGUE_FIELD_SHARE keys.
	 */
	public static final String HTTP_ROOT = "ROOT";
	public static final String HTTP_SIDE = "SIDE";
	public static final String HTTP_MIDDLE = "MIDDLE";
	public static final String HTTP_TIP = "TIP";

	/** http请求成功 */
	public static final int HTTP_SUCCESS = 8;

	/**
	 * HTTP_QUESTION is the singular "question" and HTTP_QUESTIONS is the plural. The singular has
	 * the same text as QUESTION_QUESTION.
	 */
	public static final String HTTP_SID = "sid";
	public static final String HTTP_QID = "qid";
	public static final String HTTP_INDEXNO = "indexNo";
	public static final String HTTP_QUESTION = "question";
	public static final String HTTP_QUESTIONS = "questions";
	public static final String HTTP_ORDERNAME = "orderName";
	public static final String HTTP_ORDERDESC = "orderDesc";

	/**
	 * HTTP_DIETARYADVICE has the same text, "dietaryAdvice", as RESULT_DIETARYADVICE and
	 * HEALTHDB_DIETARYADVICE.
	 */
	public static final String HTTP_SNAME = "sname";
	public static final String HTTP_GRADE = "grade";
	public static final String HTTP_DIETARYADVICE = "dietaryAdvice";
	
	public static final String HTTP_BEGINDATE = "beginDate";
	public static final String HTTP_ENDDATE = "endDate";
	

	/** 分页对象 */
	public static final String PAGER_BEGININDEX = "beginIndex";
	/**
	 * PAGER_CURPAGEDATAS has the same text as HTTP_PAGEDATAS, so either constant names the same
	 * field.
	 */
	public static final String PAGER_CURPAGE = "curPage";
	public static final String PAGER_PAGESIZE = "pageSize";
	public static final String PAGER_TOTAL = "total";
	public static final String PAGER_TOTALPAGE = "totalPage";
	public static final String PAGER_CURPAGEDATAS = "curPageDatas";

	/** 参数 */
	public static final String PARAM_USERID = "userId";
	/**
	 * The user parameter keys share their values with USER_ID, USER_GENDER, USER_BIRTH,
	 * USER_HEIGHT and USER_WEIGHT, and with the APP_ versions of those fields. Editing the text of
	 * one but not the others splits keys that now match.
	 */
	public static final String PARAM_GENDER = "gender";
	public static final String PARAM_BIRTHDAY = "birthday";
	public static final String PARAM_HEIGHT = "height";
	public static final String PARAM_WEIGHT = "weight";
	public static final String PARAM_POINTS = "points";

	/**
	 * "hisId" and "hisType" are used again as RESULT_HISID and RESULT_HISTYPE.
	 */
	public static final String PARAM_HISID = "hisId";
	public static final String PARAM_HISTYPE = "hisType";
	public static final String PARAM_LASTHISID = "lastHisId";

	/**
	 * The text of PARAM_FILE is "imageFile", not "file". PARAM_EXAMTYPE has the same text as
	 * RESULT_EXAMTYPE.
	 */
	public static final String PARAM_FILE = "imageFile";
	public static final String PARAM_EXAMTYPE = "examType";
	public static final String PARAM_DATA = "data";

	/** 问答对象 */
	public static final String QUESTION_ID = "id";
	/**
	 * QUESTION_ID is the generic "id", the same as KEY_ID. QUESTION_CODE has the same text as
	 * RESULT_CODE and TONGUE_RESULT_CODE, and QUESTION_RESULT has the same text as HTTP_RESULT.
	 */
	public static final String QUESTION_QUESTION = "question";
	public static final String QUESTION_QUESTIONCODE = "questionCode";
	public static final String QUESTION_QUESTIONSCORE = "questionScore";
	public static final String QUESTION_CODE = "code";
	public static final String QUESTION_RESULT = "result";

	public static final String FOOD_NAME = "name";
	public static final String FOOD_PIC = "pic";
	public static final String FOOD_SUMMARY = "summary";

	/** 图谱维基名称 */
	public static final int LEAFAGE_2 = 70;
	/**
	 * The LEAFAGE values rise 70, 80, 85, 90 in uneven steps. LEAFAGE_5 equals SCORE_90 and
	 * SCORE_HEALTH as a number, and LEAFAGE_2 equals SCORE_70.
	 */
	public static final int LEAFAGE_3 = 80;
	public static final int LEAFAGE_4 = 85;
	public static final int LEAFAGE_5 = 90;

	/** 是否执行回调 */
	public static final int FINISH_NORMAL = 1;
	/**
	 * The two finish codes are 1 and 2. Zero, the default of an unset int, matches neither.
	 */
	public static final int FINISH_CLEAR = 2;

	/** 分数 */
	public static final int SCORE_100 = 100;
	/**
	 * The SCORE_ values fall from 100 to 20 with gaps (there is no 50 or 30). Each name spells out
	 * its own value.
	 */
	public static final int SCORE_90 = 90;
	public static final int SCORE_80 = 80;
	public static final int SCORE_75 = 75;
	public static final int SCORE_70 = 70;
	public static final int SCORE_60 = 60;
	public static final int SCORE_40 = 40;
	public static final int SCORE_20 = 20;

	/**
	 * SCORE_FULL, SCORE_HEALTH and SCORE_SEMIHEALTH have the same ints as SCORE_100, SCORE_90 and
	 * SCORE_80, so either name compares the same.
	 */
	public static final int SCORE_FULL = 100;
	public static final int SCORE_HEALTH = 90;
	public static final int SCORE_SEMIHEALTH = 80;

	/** 答案消息类型 */
	public static final int MSG_WORD = 1;
	public static final int MSG_IMAGE = 2;

	/**
	 * MSG_DOCTOR and MSG_QUESTIONER reuse 1 and 2 from MSG_WORD and MSG_IMAGE. A value of 1 on its
	 * own can't tell which pair it belongs to.
	 */
	public static final int MSG_DOCTOR = 1;
	public static final int MSG_QUESTIONER = 2;
	/** 问答状态 */
	public static int Q_STATUS_NEW = 0;// 新建未启用
	/**
	 * The Q_STATUS codes, 0 to 4, are declared without final. Any class can reassign them at
	 * runtime, and because they are not compile-time constants they can't be switch case labels.
	 */
	public static int Q_STATUS_LOCK = 1;// 加锁
	public static int Q_STATUS_DOCTOR = 2;// 关闭的医生信息
	public static int Q_STATUS_USER = 3;// 关闭的用户信息
	public static int Q_STATUS_CLOSE = 4;// 问答关闭，时间截止

	// fragment请求code
	public static final int REQUESTCODE_COMM = 100;
	/**
	 * The request codes run from 100 to 400 in steps of 100. The result codes below use the same
	 * four numbers.
	 */
	public static final int REQUESTCODE_CROP_PICTURE = 200;
	public static final int REQUESTCODE_CAMERA = 300;
	public static final int REQUESTCODE_GALLERY_SINGLE = 400;

	// activity返回code
	public static final int RESULTCODE_BACK = 100;// 返回
	/**
	 * RESULTCODE_BACK through RESULTCODE_READMODITY have the same numbers as REQUESTCODE_COMM
	 * through REQUESTCODE_GALLERY_SINGLE. A request code and a result code must each be checked in
	 * its own slot, never against each other.
	 */
	public static final int RESULTCODE_REGISTER = 200;// 注册成功
	public static final int RESULTCODE_INFOMODITY = 300;// 个人信息修改
	public static final int RESULTCODE_READMODITY = 400;// 关注内容修改

	/** 暗扣健康库跳转（隐藏） */
	public static final String KEY_HIDDENHEALTHDB = "hiddenHealthDB";

	/** 其他页面显示健康库跳转（修改还是查看） */
	public static final String KEY_ISDELETE = "isDelete";

	/** 扫码成功 */
	public static final String KEY_ISSCAN = "isScan";

	/** 从健康库来消除入口 */
	public static final String KEY_ISFROMMY = "isFromMy";
	/** 从待填写来消除入口 */
	public static final String KEY_ISTRY = "isTry";

	/** 登入比较需求 */
	// 设备
	public static final String LOGIN_PLATFORM = "loginPlatform";
	// 类型
	public static final String LOGIN_TYPE = "jalsavel";
	// uid
	public static final String LOGIN_UID = "loginUid";

	// 名字
	public static final String USER_NICKNAME = "nickName";
	// 密码
	public static final String USER_PASSWORD = "userPass";
	// 新密码
	public static final String USER_NEWPASS = "newPass";
	// 用户类型：0-普通公众用户；1-VIP用户；10-内部管理员
	public static final String USER_TYPE = "userType";
	// 用户权限
	public static final String USER_PRI = "userPri";
	// 是否是内部管理员
	public static final int USER_PRI_INSIDE = 10;
	// 是否是vip
	public static final int USER_PRI_VIP = 1;
	// 是否是普通用户
	public static final int USER_PRI_NORMAL = 0;
	// 用户状态
	public static final String USER_STATUS = "status";

	// 地址
	public static final String LOCATION_PROVINCE = "location_province";
	/**
	 * The location keys use underscores, as in "location_province", unlike the camelCase keys
	 * elsewhere. USER_LOCATION below is just "location", a separate key.
	 */
	public static final String LOCATION_CITY = "location_city";
	public static final String LOCATION_DISTRICT = "location_district";
	public static final String LOCATION_WEATHER = "location_weather";

	// 用户信息
	// 用户属性
	public static final String USER_INFO = "userInfo";
	// 分数规则
	public static final String USER_GRADE = "userGrade";
	// 用户位置信息
	public static final String USER_LOCATION = "location";

	// 用户id
	public static final String USER_ID = "userId";
	// 用户登录名字
	public static final String USER_NAME = "userName";

	// 头像
	public static final String USER_PHOTO = "photo";
	// 电话号码
	public static final String USER_PHONE = "phone";
	// 签名
	public static final String USER_SIGNATURE = "signature";
	// 年龄
	public static final String USER_AGE = "age";
	// 性别
	public static final String USER_GENDER = "gender";
	// 出生年月日
	public static final String USER_BIRTH = "birthday";
	// 身高
	public static final String USER_HEIGHT = "height";
	// 体重
	public static final String USER_WEIGHT = "weight";
	// 激活时间
	public static final String USER_ACTIVETIME = "activeTime";
	// 所有积分
	public static final String USER_POINT = "userPoint";
	// 已使用积分
	public static final String USER_POINTUSED = "userPointUsed";
	// 下一次测试时间
	public static final String USER_NEXTHISTIME = "nextHisTime";
	// 连续登陆的天数
	public static final String USER_CONTINUELOGINS = "continueLogins";
	// 连续登陆的积分
	public static final String USER_CONTINUEPOINTS = "continuePoints";
	// 最后登录时间
	public static final String USER_LASTLOGINTIME = "lastLoginTime";

	/** 主页新项标记 */
	public static final String APP_PLAN_TYPELIST = "plan_typeList";
	/**
	 * All four plan_ keys differ from SYS_PLAN_LASTDATE and SYS_PLAN_LASTDATE_DATA, although those
	 * share the plan_ prefix.
	 */
	public static final String APP_PLAN_ALLTYPES= "plan_allTypes";
	public static final String APP_PLAN_MYITEMS= "plan_myitems";
	public static final String APP_PLAN_TODAYHASPLAN = "plan_todayHasPlan";
	/**
	 * APP_WEIGHT, APP_HEIGHT, APP_BIRTHDAY and APP_GENDER have the same text as the PARAM_ and
	 * USER_ keys for those fields.
	 */
	public static final String APP_WEIGHT = "weight";
	public static final String APP_HEIGHT = "height";
	public static final String APP_BIRTHDAY = "birthday";
	public static final String APP_GENDER = "gender";
	public static final String APP_SCAN_RESULT = "scan_result";
	public static final String APP_NEWREAD = "newRead";
	public static final String APP_NEWWITHME = "newWithme";
	public static final String APP_NEWONLINEASK ="newOnlineask";
	
	/** 系统标记 */
	public static final String SYS_FEEDBACK_HASVIEW = "feedback_hasview";
	public static final String SYS_HASSHOW_NEWFEATURE_FUQIN = "new_feature_fuqin";
	public static final String SYS_HASSHOW_NEWFEATURE = "new_feature";
	public static final String SYS_READ_IDS = "read_ids";
	public static final String SYS_MARKET_GRADE = "market_grade";
	
	/** 计划数据 */
	public static final String SYS_PLAN_LASTDATE = "plan_lastdate";
	/**
	 * The text of SYS_PLAN_LASTDATE_DATA begins with the text of SYS_PLAN_LASTDATE. A prefix match
	 * on "plan_lastdate" would find both.
	 */
	public static final String SYS_PLAN_LASTDATE_DATA = "plan_lastdate_data";
	
	public static final String SYS_NOTSHOW_ASKQUESTION = "notshow_askquestion";
	public static final String SYS_NOTSHOW_TAKEPHOTO= "notshow_takephoto";

	/** 自动更新参数 */
	// 文件url
	public static final String URL = "url";
	public static final String KEY_NUMTEXTID = "numTextId";
	// 文件路径
	public static final String KEY_ALLPATH = "allpath";
	// 图标
	public static final String KEY_RESID = "resId";
	// 描述
	public static final String KEY_CONTENT = "content";
	// 标题
	public static final String KEY_TITLE = "title";
	// 客户id
	public static final String KEY_CUSTOMERID = "customerId";
	// 描述
	public static final String KEY_DESC = "desc";
	// 是否结束界面
	public static final String KEY_CANCLEINIT = "cancleInit";
	// 结束方式
	public static final String KEY_FINISHTYPE = "finishType";
	// 昵称
	public static final String KEY_NICKNAME = "nickName";

	/**
	 * RESULT_CODENAME, HTTP_RESULT, QUESTION_RESULT and RESULT_RESULT all have the text "result".
	 */
	public static final String RESULT_CODENAME = "result";

	public static final String TONGUE_RESULT_SHIZAO = "shizao";
	public static final String TONGUE_RESULT_HANRE = "hanre";
	public static final String TONGUE_RESULT_YUTONG = "yutong";

	public static final String TONGUE_RESULT_INDEX_XUEQI = "xueqi";
	public static final String TONGUE_RESULT_INDEX_HUOLI = "huoli";
	public static final String TONGUE_RESULT_INDEX_HUANJING = "huanjing";

	/** 过滤json */
	public static final String TONGUE_RESULT_CODEREAL = "codeReal";
	/**
	 * TONGUE_RESULT_CODE is "code", like QUESTION_CODE and RESULT_CODE. CODEREAL and CODENAME are
	 * separate keys.
	 */
	public static final String TONGUE_RESULT_CODENAME = "codeName";
	public static final String TONGUE_RESULT_CODE = "code";

	/** 默认显示 */
	public static final String KEY_NUMBER = "number";
	public static final String KEY_FIELDNAME = "fieldName";
	public static final String KEY_CURINDEX = "curIndex";
	public static final String KEY_TIP = "tip";

	/** css静态参数（tip名字、显示fieldName、css路径） */
	public static final String KEY_LENGTH = "length";
	public static final String KEY_PATH = "path";
	public static final String KEY_CURPATHS = "curpaths";
	public static final String KEY_SINGLEPATH = "singlepath";
	public static final String KEY_MAXNUM = "maxnum";

	/** 额外 */
	public static final String KEY_DATA = "data";
	/**
	 * KEY_DATA is "data" once more. KEY_TYPEID equals SEEK_TYPEID, KEY_ID equals QUESTION_ID, and
	 * KEY_TITLE equals TITLE.
	 */
	public static final String KEY_SHOWVALUE = "showValue";
	public static final String KEY_VALUEID = "valueId";
	public static final String KEY_TYPEID = "typeId";
	public static final String KEY_IDS = "ids";
	public static final String KEY_IMGID = "imgId";
	public static final String KEY_CACHELIST = "cacheList";
	public static final String KEY_CACHETIME = "cacheTime";
	public static final String KEY_ID = "id";
	public static final String KEY_LIST = "list";
	public static final String KEY_ISALERT = "isAlert";
	
	public static final String KEY_ISHELP = "isHelp";

	public static final String REG_TYPE = "regType";
	public static final String REG_ID = "regId";

	/** 诊断结果key */
	public static final String RESULT_CODE = "code";// 代码
	/**
	 * RESULT_HISTYPE and RESULT_HISID match PARAM_HISTYPE and PARAM_HISID. RESULT_SCORE,
	 * RESULT_VIEWRESULT, RESULT_BEAT and RESULT_ADDTIME match the HEALTHDB_ keys of the same
	 * names.
	 */
	public static final String RESULT_RESULT = "result";// 结果
	public static final String RESULT_REMARK = "remark";// 备注
	public static final String RESULT_HISTYPE = "hisType";// 结果类型
	public static final String RESULT_HISID = "hisId";// 测试id
	public static final String RESULT_ADDTIME = "addTime";// 测试时间
	public static final String RESULT_SCORE = "score";// 分数
	public static final String RESULT_VIEWRESULT = "viewResult";// 维基
	public static final String RESULT_VIEWRESULTCODE = "viewResultCode";// tip
	public static final String RESULT_BEAT = "beat";// 脉象
	public static final String RESULT_DIETARYADVICE = "dietaryAdvice";// 食疗方
	public static final String RESULT_FOODINFOS = "foodInfos";// 对应菜名
	public static final String RESULT_EXPLAIN = "explain";// 菜名描述

	/**
	 * RESULT_HUANJING has the same text as TONGUE_RESULT_INDEX_HUANJING.
	 */
	public static final String RESULT_ZHONGYI = "zhongyi";// 中医结果
	public static final String RESULT_XINGTI = "xingti";// 形体结果
	public static final String RESULT_FABING = "fabing";// 法病
	public static final String RESULT_HUANJING = "huanjing";// 环境
	public static final String RESULT_XINLI = "xinli";// 心理

	/** 穴位返回 */
	public static final String RESULT_ACUPRESSURE = "acupressure";
	
	/**
	 * RESULT_EXAMCOUNT and TONGUE_FIELD_EXAMCOUNT are both "examcount", all lower case, while
	 * RESULT_EXAMTYPE is "examType" in camelCase. Key lookups are case-sensitive.
	 */
	public static final String RESULT_EXAMCOUNT = "examcount";
	public static final String RESULT_EXAMTYPE = "examType";
	
	/**
	 * The key here is a string. The five int codes after it run 0 to 4 with no gaps, so 0, the
	 * default of an unset int, reads as TONGUE_EXAM_TYPE_SELF.
	 */
	public static final String TONGUE_EXAM_TYPE = "tongue_exam_type";
	public static final int TONGUE_EXAM_TYPE_SELF = 0;
	public static final int TONGUE_EXAM_TYPE_TEST = 1;
	public static final int TONGUE_EXAM_TYPE_OTHER = 2;
	public static final int TONGUE_EXAM_TYPE_BABA = 3;
	public static final int TONGUE_EXAM_TYPE_MAMA = 4;

	/** 舌诊状态 */
	public static final int TONGUE_EXAM_STATUS_PIC = 1;
	/**
	 * The exam status codes start at 1, not 0, so an unset int status matches none of PIC, SCAN or
	 * RESULT.
	 */
	public static final int TONGUE_EXAM_STATUS_SCAN = 2;
	public static final int TONGUE_EXAM_STATUS_RESULT = 3;

	/** 舌诊字段 */
	public static final String TONGUE_FIELD_EXAMCOUNT = "examcount";
	public static final String TONGUE_FIELD_EXAMDAYS = "examdays";
	public static final String TONGUE_FIELD_TASKRULE = "taskRule";
	public static final String TONGUE_FIELD_SHAREHOMETITLE = "shareHomeTitle";
	public static final String TONGUE_FIELD_SHAREHOMECONTENT = "shareHomeContent";
	public static final String TONGUE_FIELD_SHAREHOMEURL = "shareHomeUrl";
	/**
	 * There are sixteen share keys, one for each of boy or girl, root, side, middle or tip, and
	 * good or bad. For example, girl, middle and bad give "shareGirlMiddleBad". Each one is
	 * written out in full and nothing here builds these names.
	 */
	public static final String TONGUE_FIELD_SHAREBOYROOTGOOD = "shareBoyRootGood";
	public static final String TONGUE_FIELD_SHAREBOYROOTBAD = "shareBoyRootBad";
	public static final String TONGUE_FIELD_SHAREBOYSIDEGOOD = "shareBoySideGood";
	public static final String TONGUE_FIELD_SHAREBOYSIDEBAD = "shareBoySideBad";
	public static final String TONGUE_FIELD_SHAREBOYMIDDLEGOOD = "shareBoyMiddleGood";
	public static final String TONGUE_FIELD_SHAREBOYMIDDLEBAD = "shareBoyMiddleBad";
	public static final String TONGUE_FIELD_SHAREBOYTIPGOOD = "shareBoyTipGood";
	public static final String TONGUE_FIELD_SHAREBOYTIPBAD = "shareBoyTipBad";
	public static final String TONGUE_FIELD_SHAREGIRLROOTGOOD = "shareGirlRootGood";
	public static final String TONGUE_FIELD_SHAREGIRLROOTBAD = "shareGirlRootBad";
	public static final String TONGUE_FIELD_SHAREGIRLSIDEGOOD = "shareGirlSideGood";
	public static final String TONGUE_FIELD_SHAREGIRLSIDEBAD = "shareGirlSideBad";
	public static final String TONGUE_FIELD_SHAREGIRLMIDDLEGOOD = "shareGirlMiddleGood";
	public static final String TONGUE_FIELD_SHAREGIRLMIDDLEBAD = "shareGirlMiddleBad";
	public static final String TONGUE_FIELD_SHAREGIRLTIPGOOD = "shareGirlTipGood";
	public static final String TONGUE_FIELD_SHAREGIRLTIPBAD = "shareGirlTipBad";
	
	/** 问诊问题 */
	public static final String TONGUE_HIS_TYPE = "tongue_his_type";
	/**
	 * These codes run 0 to 4, like the TONGUE_EXAM_TYPE codes, and the two sets overlap. For
	 * example, 3 is TONGUE_HIS_TYPE_TIZHI in one set and TONGUE_EXAM_TYPE_BABA in the other.
	 */
	public static final int TONGUE_HIS_TYPE_LAJI = 0;
	public static final int TONGUE_HIS_TYPE_HANRE = 1;
	public static final int TONGUE_HIS_TYPE_XUNYE = 2;
	public static final int TONGUE_HIS_TYPE_TIZHI = 3;
	public static final int TONGUE_HIS_TYPE_AGE = 4;

	/** 自测key */
	public static final String SEEK_TYPEID = "typeId";
	/**
	 * The text of SEEK_CONTENTLIST is "diseaseTests", and the id, name, intro, desc and result
	 * keys all begin with "test". SEEK_TYPEID equals KEY_TYPEID.
	 */
	public static final String SEEK_TYPENAME = "typeName";
	public static final String SEEK_CONTENTLIST = "diseaseTests";
	public static final String SEEK_ID = "testId";
	public static final String SEEK_NAME = "testName";
	public static final String SEEK_INTRO = "testIntro";
	public static final String SEEK_DESC = "testDesc";
	public static final String SEEK_RESULT = "testResult";
	
	/** 问答key */
	public static final String ASKINFO_ID = "questionId";
	/**
	 * ASKINFO_ID is "questionId" and ASKINFO_ID_BYRE is "askId", so they are two different keys.
	 * ASKINFO_STATUS is "status", the same as HTTP_STATUS and USER_STATUS.
	 */
	public static final String ASKINFO_ID_BYRE = "askId";
	public static final String ASKINFO_TITLE = "questionTitle";
	public static final String ASKINFO_DOCID = "docId";
	public static final String ASKINFO_CONTENT = "questionCondition";
	public static final String ASKINFO_STATUS = "status";
	public static final String ASKINFO_TIME = "questionDate";
	public static final String ASKINFO_REPLYTIME = "replyTime";
	public static final String ASKINFO_PICS = "pics";
	public static final String ASKINFO_ISANONYMOUS = "isAnonymous";

	/**
	 * ASKINFO_AGE equals USER_AGE. The sex key is "sex", not the "gender" text of USER_GENDER.
	 */
	public static final String ASKINFO_AGE = "age";
	public static final String ASKINFO_SEX = "sex";
	public static final String ASKINFO_CITY = "city";
	public static final String ASKINFO_DEPT = "dept";

	public static final String ANSWER_INFOS = "answers";
	public static final String ANSWER_PICS = "pics";
	public static final String ANSWER_ID = "answerId";
	/**
	 * ANSWER_DOCID is the lower-case "docid", while ASKINFO_DOCID and DOCTOR_DOCID are "docId".
	 * Because comparison is case-sensitive, these are different keys.
	 */
	public static final String ANSWER_DOCID = "docid";
	public static final String ANSWER_TIME = "answerDate";
	public static final String ANSWER_CONTENT = "content";
	public static final String ANSWER_ICON = "icon";
	public static final String ANSWER_TYPE = "answerType";
	public static final String ANSWER_MSGTYPE = "msgType";

	public static final String ANA_WIKI = "anaWiki";
	public static final String ANA_TONGUE = "anaTongue";
	public static final String ANA_REASON = "anaReason";

	/**
	 * DOCTOR_ICON, ANSWER_ICON and ADAPTER_ICON are all "icon". DOCTOR_POINTS equals PARAM_POINTS.
	 */
	public static final String DOCTOR_DOCID = "docId";
	public static final String DOCTOR_ICON = "icon";
	public static final String DOCTOR_DOCNAME = "docName";
	public static final String DOCTOR_HOSPITAL = "hospital";
	public static final String DOCTOR_POSITION = "position";
	public static final String DOCTOR_EXPERT = "expert";
	public static final String DOCTOR_NOTE = "note";
	public static final String DOCTOR_DEPTS = "depts";
	public static final String DOCTOR_POINTS = "points";
	public static final String DOCTOR_REPLYS = "replys";
	public static final String DOCTOR_INFO = "doctorInfo";
	
	/**适配器关键字**/
	public static final String ADAPTER_OPER = "oper";
	/**
	 * ADAPTER_TITLE is "title" once more, like TITLE and KEY_TITLE.
	 */
	public static final String ADAPTER_ICON = "icon";
	public static final String ADAPTER_TITLE = "title";
	
	/**添加计划关键字**/
	public static final String HEALTHDB_HID = "hid";
	/**
	 * Most HEALTHDB_ keys reuse the text of the result keys (score, dietaryAdvice, viewResult,
	 * beat, addTime). Only hid, exam, task and addDay are new here.
	 */
	public static final String HEALTHDB_SCORE = "score";
	public static final String HEALTHDB_EXAM = "exam";
	public static final String HEALTHDB_DIETARYADVICE = "dietaryAdvice";
	public static final String HEALTHDB_VIEWRESULT = "viewResult";
	public static final String HEALTHDB_BEAT = "beat";
	public static final String HEALTHDB_TASK = "task";
	public static final String HEALTHDB_ADDDAY = "addDay";
	public static final String HEALTHDB_ADDTIME = "addTime";
	
	/**广播显示与刷新首页数据**/
	public static final String BROADCAST_MAIN_REFRESHINDEX = "main_refreshindex";
	/**
	 * All 21 action strings in this group are different, bare text with no package prefix. A
	 * sender and a receiver meet only if both use exactly the same string.
	 */
	public static final String BROADCAST_MAIN_TESTSUCCESS = "main_testsuccess";
	public static final String BROADCAST_PLAN_REFRESHWEATHER = "plan_refreshweather";
	public static final String BROADCAST_PLAN_SHOWINDEX = "plan_showindex";
	public static final String BROADCAST_PLAN_SHOWANDREFRESHINDEX = "plan_showindexandrefresh";
	public static final String BROADCAST_PLAN_REFRESHINDEX = "plan_refreshindex";
	public static final String BROADCAST_RESULT_REFRESHINDEX = "result_refreshindex";
	public static final String BROADCAST_MYSELF_REFRESH = "myself_refresh";
	public static final String BROADCAST_READ_QUERYSUCCESS = "read_querysuccess";
	public static final String BROADCAST_READ_QUERYSUCCESSALL = "read_querysuccessall";
	public static final String BROADCAST_CIRCLE_ADAPTERNOTIFY = "circle_adapternotify";
	public static final String BROADCAST_CIRCLE_WITHMESUCCESS="circle_withmesuccess";
	public static final String BROADCAST_FEEDBACKSUCCESS="feedbacksuccess";
	public static final String BROADCAST_CIRCLE_TOPICPUBLISHSUCCESS= "circle_topicpublishsuccess";
	public static final String BROADCAST_ONLINEASK_ASKSUCCESS= "onlineask_asksuccess";
	public static final String BROADCAST_CIRCLE_ATTENTIONCHANGE= "circle_attentionchange";
	public static final String BROADCAST_HELPSUCCESS= "helpsuccess";
	public static final String BROADCAST_TIZHISUCCESS="tizhisuccess";
	public static final String BROADCAST_ONLINEASK_QUERYSUCCESS= "onlineask_querysuccess";
	public static final String BROADCAST_CIRCLE_TOPICINFOREFRESH="circle_topicinforefresh";
	public static final String BROADCAST_CIRCLE_TOPICDELETESUCCESS="circle_topicdeletesuccess";
	
	/**推送类型**/
	public static final String PUSH_EXTRAVALUE_PLAN= "plan";

}

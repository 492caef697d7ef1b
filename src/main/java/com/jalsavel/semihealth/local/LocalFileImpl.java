/*
 * Caches the app's data as Java-serialized objects in private app files, and loads server
 * error-code texts from a raw properties resource. A single shared instance is reached through
 * getInstance. Every save method opens its file in MODE_PRIVATE, which replaces the old contents,
 * and writes one map or a back-to-back run of maps. Getters for a single map read it back through
 * readObject and either return null or a fresh empty HashMap when the file is missing or
 * unreadable. List getters read objects until EOFException and fall back to an empty list. No
 * method throws; failures are logged through KSLog or turned into those defaults.
 */
package com.jalsavel.semihealth.local;

import android.content.Context;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 本地文件实现类
 * 
 * 
 */
public class LocalFileImpl {

	// 当前登录用户信息
	private static final String LOGIN_USER = "login_user.dat";
	/**
	 * File name used by saveWeather and getWeather; unlike most names here it has no .dat suffix,
	 * so any other code that refers to this file must use the name exactly as written.
	 */
	private static final String PLAN_WEATHER = "plan_weather";

	// 本地文件缓存
	private static final String LAST_RESULT = "last_reslut.dat";
	/**
	 * Each family member (self, father, mother, other) has its own file, so saving one member's
	 * latest result never overwrites another's.
	 */
	private static final String LAST_RESULT_FATHER = "last_reslut_father.dat";
	private static final String LAST_RESULT_MOTHER = "last_reslut_mother.dat";
	private static final String LAST_RESULT_OTHER = "last_reslut_other.dat";
	private static final String LAST_RESULT_HANRE = "last_reslut_hanre.dat";
	private static final String LAST_RESULT_XUEYE = "last_reslut_xueye.dat";
	private static final String LAST_RESULT_TIZHI = "last_reslut_tizhi.dat";
	private static final String LAST_RESULT_AGE = "last_reslut_age.dat";
	/**
	 * Unlike the single-map files, this file holds a sequence of maps written one after another
	 * with no count, so its reader depends on hitting EOFException to stop.
	 */
	private static final String LAST_RESULT7 = "last_reslut7.dat";

	// 体检信息确定
	private static final String DOTRYINFO_FATHER = "dotryinfo_father.dat";
	/**
	 * These three files are not removed by delLastResult, so they outlive a reset of the result
	 * files.
	 */
	private static final String DOTRYINFO_MOTHER = "dotryinfo_mother.dat";
	private static final String DOTRYINFO_OTHER = "dotryinfo_other.dat";

	// 圈子
	private static final String CIRCLE_LIST = "circle_list.dat"; // 存储圈子列表信息
	/**
	 * Only a prefix: saveCircleTopic and getCircleTopic append typeId, so each typeId gets its own
	 * file.
	 */
	private static final String CIRCLE_TOPOC_LIST = "circle_topic_list"; // 存储话题列表信息
	private static final String CIRCLE_RANKINGS = "circle_rankings.dat"; // 存储圈子排行信息

	/**
	 * Prefix to which the int typeId is appended, for example typeId 2 gives the file
	 * "read_list2".
	 */
	private static final String READ_LIST = "read_list"; // 存储健康说列表信息

	// 发现-在线问诊列表
	private static final String ONLINEASK_QUESTION = "onlineask_question.dat";

	// 发现-疾病自测列表
	private static final String DISCOVER_SEEKTEST_LIST = "discover_seektest.dat";

	// 系统缓存体质结果信息
	private static final String SYS_RESULTIFNO = "sys_resultinfo.dat";
	/**
	 * Created on first use by getInstance and then shared by all callers, so errorCode is loaded
	 * at most once per process unless initErrorCode is called again.
	 */
	private static LocalFileImpl instance = null;
	/**
	 * Stays null until initErrorCode runs; after a failed load it holds an empty Properties rather
	 * than null.
	 */
	private Properties errorCode;

	private LocalFileImpl() {

	}

	/**
	 * Lazily creates the single instance; the constructor is private, so this is the only way to
	 * get one.
	 */
	public static LocalFileImpl getInstance() {
		if (instance == null) {
			instance = new LocalFileImpl();
		}
		return instance;
	}

	/**
	 * 初始化服务器错误代码属性
	 */
	public void initErrorCode(Context context) {
		try {
			// The table is assigned before the resource is opened, so if opening or loading fails,
			// errorCode is left as a non-null empty table instead of staying null.
			errorCode = new Properties();
			InputStream is = context.getResources().openRawResource(
					R.raw.errorcode);
			errorCode.load(is);
			is.close();
		} catch (Exception e) {
			KSLog.printException("初始化错误代码内容", e);
		}
	}
	/**
	 * 获得错误代码对应内容
	 * @param context
	 * @param key
	 * @return
	 */
	public String getErrorMessage(Context context, String key) {
		// Loads on demand. Because a failed load still leaves a non-null empty table, a later call
		// will not retry, and every key then maps to "".
		if (errorCode == null) {
			initErrorCode(context);
		}
		String value = errorCode.getProperty(key);
		KSLog.print("  获得错误代码对应内容  key: " + key + "  value: " + value);
		// A key that is missing from the table becomes "", so callers can show the value directly
		// without a null check.
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * 保存当前登录用户信息
	 * 
	 * @param c
	 * @param userInfo
	 */
	public void saveLoginUserInfo(Context c, Map<String, Object> userInfo) {
		try {
			// MODE_PRIVATE truncates any existing file, so each save fully replaces the previous
			// user record.
			FileOutputStream fos = c.openFileOutput(LOGIN_USER,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// When userInfo is null, only the stream header is written. getLoginUserInfo then
			// finds that the file exists, readObject hits EOFException, and it returns null after
			// logging.
			if (userInfo != null) {
				oos.writeObject(userInfo);
			}
			// Closing the object stream flushes its buffered bytes to the file. A map holding a
			// value that is not Serializable throws NotSerializableException, which is logged here
			// and may leave a partly written file.
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存当前登录用户信息", e);
		}
	}

	/**
	 * 获取当前登录用户信息
	 * 
	 * @param c
	 */
	public Map<String, Object> getLoginUserInfo(Context c) {
		Map<String, Object> userInfo = null;
		try {
			// The existence check lets "never saved" return null quietly, while a file that exists
			// but cannot be read is logged and also yields null.
			File userFile = c.getFileStreamPath(LOGIN_USER);
			if (!userFile.exists()) {
				return null;
			} else {
				userInfo = new HashMap<String, Object>();
				// readObject closes the file even when deserialization fails. A stored object that
				// is not a Map throws ClassCastException, which the catch below turns into null.
				userInfo = (Map<String, Object>) readObject(c, LOGIN_USER);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取当前次登录信息", e);
			userInfo = null;
		}
		return userInfo;
	}

	/**
	 * 获取当前登录用户Id
	 * 
	 * @param c
	 */
	public String getLoginUserId(Context c) {
		// Reads and deserializes the whole user file on every call; nothing is cached in memory.
		Map<String, Object> userInfo = getLoginUserInfo(c);
		if (userInfo == null) {
			return null;
		} else {
			// The id comes from the "userId" entry of the saved map.
			return KSStringUtil.getString(userInfo.get("userId"));
		}
	}

	/**
	 * 删除当前登录用户信息
	 * 
	 * @param c
	 */
	public void delLoginUserInfo(Context c) {
		// After deletion, getLoginUserInfo and getLoginUserId both return null until the user is
		// saved again.
		c.deleteFile(LOGIN_USER);
	}

	/**
	 * 保存最后一次体检结果 - 自己
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveLastResult(Context c, Map<String, Object> doResult) {
		try {
			// The same replace-and-serialize pattern is used by every single-map save method
			// below; only the target file and log text differ.
			FileOutputStream fos = c.openFileOutput(LAST_RESULT,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最后一次体检结果", e);
		}
	}

	/**
	 * 保存最后一次体检结果 - 爸爸
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveLastResultFather(Context c, Map<String, Object> doResult) {
		try {
			// Writes only the father file; the other member files are left as they were.
			FileOutputStream fos = c.openFileOutput(LAST_RESULT_FATHER,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最后一次体检结果 - 爸爸", e);
		}
	}

	/**
	 * 保存最后一次体检结果 - 妈妈
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveLastResultMother(Context c, Map<String, Object> doResult) {
		try {
			FileOutputStream fos = c.openFileOutput(LAST_RESULT_MOTHER,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最后一次体检结果 - 妈妈", e);
		}
	}

	/**
	 * 保存最后一次体检结果 - 其他亲友
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveLastResultOther(Context c, Map<String, Object> doResult) {
		try {
			FileOutputStream fos = c.openFileOutput(LAST_RESULT_OTHER,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最后一次体检结果 - 亲友", e);
		}
	}

	/**
	 * 保存最后一次体检结果 - 寒热
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveLastResultHanre(Context c, Map<String, Object> doResult) {
		try {
			// Same pattern as the other single-map saves, targeting LAST_RESULT_HANRE.
			FileOutputStream fos = c.openFileOutput(LAST_RESULT_HANRE,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最后一次体检结果", e);
		}
	}

	/**
	 * 保存最后一次体检结果 - 血液
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveLastResultXueye(Context c, Map<String, Object> doResult) {
		try {
			FileOutputStream fos = c.openFileOutput(LAST_RESULT_XUEYE,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最后一次体检结果", e);
		}
	}

	/**
	 * 保存最后一次体检结果 - 体质测试
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveLastResultTizhi(Context c, Map<String, Object> doResult) {
		try {
			FileOutputStream fos = c.openFileOutput(LAST_RESULT_TIZHI,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最后一次体检结果", e);
		}
	}

	/**
	 * 保存最后一次体检结果 - 年龄
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveLastResultAge(Context c, Map<String, Object> doResult) {
		try {
			FileOutputStream fos = c.openFileOutput(LAST_RESULT_AGE,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最后一次体检结果", e);
		}
	}

	/**
	 * 获取最后一次体检结果 - 自己
	 * 
	 * @param c
	 */
	public Map<String, Object> getLastResult(Context c) {
		Map<String, Object> result = null;
		try {
			// A missing file returns null without logging; an empty or corrupt file reaches
			// readObject, throws, and also yields null.
			File file = c.getFileStreamPath(LAST_RESULT);
			if (!file.exists()) {
				return null;
			} else {
				// Read-side counterpart of saveLastResult; the getters that follow differ only in
				// file name and log text.
				result = (Map<String, Object>) readObject(c, LAST_RESULT);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取最后一次体检结果", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取最后一次体检结果 - 爸爸
	 * 
	 * @param c
	 */
	public Map<String, Object> getLastResultFather(Context c) {
		Map<String, Object> result = null;
		try {
			File file = c.getFileStreamPath(LAST_RESULT_FATHER);
			if (!file.exists()) {
				return null;
			} else {
				result = (Map<String, Object>) readObject(c, LAST_RESULT_FATHER);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取最后一次体检结果 - 爸爸", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取最后一次体检结果 - 妈妈
	 * 
	 * @param c
	 */
	public Map<String, Object> getLastResultMother(Context c) {
		Map<String, Object> result = null;
		try {
			File file = c.getFileStreamPath(LAST_RESULT_MOTHER);
			if (!file.exists()) {
				return null;
			} else {
				result = (Map<String, Object>) readObject(c, LAST_RESULT_MOTHER);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取最后一次体检结果 - 妈妈", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取最后一次体检结果 - 其他亲友
	 * 
	 * @param c
	 */
	public Map<String, Object> getLastResultOther(Context c) {
		Map<String, Object> result = null;
		try {
			File file = c.getFileStreamPath(LAST_RESULT_OTHER);
			if (!file.exists()) {
				return null;
			} else {
				result = (Map<String, Object>) readObject(c, LAST_RESULT_OTHER);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取最后一次体检结果 - 亲友", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取最后一次体检结果 - 寒热
	 * 
	 * @param c
	 */
	public Map<String, Object> getLastResultHanre(Context c) {
		Map<String, Object> result = null;
		try {
			// Returns null, not an empty map, when nothing has been saved, so callers must
			// null-check the result.
			File file = c.getFileStreamPath(LAST_RESULT_HANRE);
			if (!file.exists()) {
				return null;
			} else {
				result = (Map<String, Object>) readObject(c, LAST_RESULT_HANRE);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取最后一次体检结果", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取最后一次体检结果 - 血液
	 * 
	 * @param c
	 */
	public Map<String, Object> getLastResultXueye(Context c) {
		Map<String, Object> result = null;
		try {
			File file = c.getFileStreamPath(LAST_RESULT_XUEYE);
			if (!file.exists()) {
				return null;
			} else {
				result = (Map<String, Object>) readObject(c, LAST_RESULT_XUEYE);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取最后一次体检结果", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取最后一次体检结果 - 体质测试
	 * 
	 * @param c
	 */
	public Map<String, Object> getLastResultTizhi(Context c) {
		Map<String, Object> result = null;
		try {
			File file = c.getFileStreamPath(LAST_RESULT_TIZHI);
			if (!file.exists()) {
				return null;
			} else {
				result = (Map<String, Object>) readObject(c, LAST_RESULT_TIZHI);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取最后一次体检结果", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取最后一次体检结果 - 年龄
	 * 
	 * @param c
	 */
	public Map<String, Object> getLastResultAge(Context c) {
		Map<String, Object> result = null;
		try {
			File file = c.getFileStreamPath(LAST_RESULT_AGE);
			if (!file.exists()) {
				return null;
			} else {
				result = (Map<String, Object>) readObject(c, LAST_RESULT_AGE);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取最后一次体检结果", e);
			result = null;
		}
		return result;
	}

	/**
	 * 保存最近七次体检结果
	 * 
	 * @param c
	 * @param resultList
	 */
	public void saveLastResult7(Context c, List<Map<String, Object>> resultList) {
		try {
			FileOutputStream fos = c.openFileOutput(LAST_RESULT7,
					Context.MODE_PRIVATE);
			// The inner try/finally closes the file stream even if creating the ObjectOutputStream
			// or writing fails.
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// A null or empty list writes only the stream header, which getLastResult7 reads
				// back as an empty list.
				if (resultList != null) {
					for (Map<String, Object> result : resultList) {
						// Each map is a separate top-level object in one stream, so list order is
						// kept on read. Nothing limits the count to seven; whatever list is passed
						// is stored.
						oos.writeObject(result);
					}
				}
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存最近七次体检结果出错", e);
		}
	}

	/**
	 * 获取最近七次体检结果
	 * 
	 * @param c
	 */
	public List<Map<String, Object>> getLastResult7(Context c) {
		List<Map<String, Object>> resultList = null;
		try {
			resultList = new ArrayList<Map<String, Object>>();
			// No existence check here: a missing file throws FileNotFoundException, which the
			// outer catch turns into an empty list. This getter therefore never returns null.
			FileInputStream is = c.openFileInput(LAST_RESULT7);
			ObjectInputStream ois = new ObjectInputStream(is);
			// Reads until the stream runs out. For example, after saving three maps, three reads
			// succeed and the fourth throws EOFException, giving a list of size 3.
			while (true) {
				try {
					Map<String, Object> circle = (Map<String, Object>) ois
							.readObject();
					resultList.add(circle);
				} catch (EOFException e) {
					break;
				}

			}
			ois.close();
			is.close();
		} catch (Exception e) {
			// Any other failure, such as a corrupt object, throws away the items already read and
			// returns an empty list.
			resultList = new ArrayList<Map<String, Object>>();
		}
		return resultList;
	}

	/**
	 * 保存是否进行体检确定信息 - 爸爸
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveDotryInfoFather(Context c, Map<String, Object> doResult) {
		try {
			// Same single-map save pattern, used for the per-member DOTRYINFO files.
			FileOutputStream fos = c.openFileOutput(DOTRYINFO_FATHER,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存体检信息 - 爸爸", e);
		}
	}

	/**
	 * 保存是否进行体检确定信息 - 妈妈
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveDotryInfoMother(Context c, Map<String, Object> doResult) {
		try {
			FileOutputStream fos = c.openFileOutput(DOTRYINFO_MOTHER,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存体检信息 - 妈妈", e);
		}
	}

	/**
	 * 保存是否进行体检确定信息 - 其他亲友
	 * 
	 * @param c
	 * @param doResult
	 */
	public void saveDotryInfoOther(Context c, Map<String, Object> doResult) {
		try {
			FileOutputStream fos = c.openFileOutput(DOTRYINFO_OTHER,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (doResult != null) {
				oos.writeObject(doResult);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存体检信息 - 亲友", e);
		}
	}

	/**
	 * 获取是否进行体检确定信息 - 爸爸
	 * 
	 * @param c
	 */
	public Map<String, Object> getDotryInfoFather(Context c) {
		Map<String, Object> result = null;
		try {
			// A missing file returns null; an unreadable one is logged and also returns null.
			File file = c.getFileStreamPath(DOTRYINFO_FATHER);
			if (!file.exists()) {
				return null;
			} else {
				result = new HashMap<String, Object>();
				result = (Map<String, Object>) readObject(c, DOTRYINFO_FATHER);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取体检信息 - 爸爸", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取是否进行体检确定信息 - 妈妈
	 * 
	 * @param c
	 */
	public Map<String, Object> getDotryInfoMother(Context c) {
		Map<String, Object> result = null;
		try {
			File file = c.getFileStreamPath(DOTRYINFO_MOTHER);
			if (!file.exists()) {
				return null;
			} else {
				result = new HashMap<String, Object>();
				result = (Map<String, Object>) readObject(c, DOTRYINFO_MOTHER);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取体检信息 - 妈妈", e);
			result = null;
		}
		return result;
	}

	/**
	 * 获取是否进行体检确定信息 - 其他亲友
	 * 
	 * @param c
	 */
	public Map<String, Object> getDotryInfoOther(Context c) {
		Map<String, Object> result = null;
		try {
			File file = c.getFileStreamPath(DOTRYINFO_OTHER);
			if (!file.exists()) {
				return null;
			} else {
				result = new HashMap<String, Object>();
				result = (Map<String, Object>) readObject(c, DOTRYINFO_OTHER);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取体检信息 - 亲友", e);
			result = null;
		}
		return result;
	}

	/**
	 * 删除最后一次体检结果
	 * 
	 * @param c
	 */
	public void delLastResult(Context c) {
		// Removes nine files: the four member results, the four other LAST_RESULT files and the
		// seven-result list. The login, DOTRYINFO, weather, circle, read-list, question and
		// SYS_RESULTIFNO files are kept.
		c.deleteFile(LAST_RESULT);
		c.deleteFile(LAST_RESULT_FATHER);
		c.deleteFile(LAST_RESULT_MOTHER);
		c.deleteFile(LAST_RESULT_OTHER);

		c.deleteFile(LAST_RESULT_HANRE);
		c.deleteFile(LAST_RESULT_XUEYE);
		c.deleteFile(LAST_RESULT_TIZHI);
		c.deleteFile(LAST_RESULT_AGE);
		c.deleteFile(LAST_RESULT7);
	}

	/**
	 * 获得天气信息
	 * 
	 * @param c
	 * @return
	 */
	public Map<String, Object> getWeather(Context c) {
		Map<String, Object> result = null;
		try {
			// getWeather follows the same null-on-missing contract as getLastResult.
			File file = c.getFileStreamPath(PLAN_WEATHER);
			if (!file.exists()) {
				return null;
			} else {
				result = (Map<String, Object>) readObject(c, PLAN_WEATHER);
			}
		} catch (Exception e) {
			KSLog.printException("本地文件 - 获取天气情况", e);
			result = null;
		}
		return result;
	}

	/**
	 * 保存天气信息
	 * 
	 * @param c
	 * @param plan
	 */
	public void saveWeather(Context c, Map<String, Object> plan) {
		try {
			// Each call replaces the whole weather file; nothing is merged with the previous data.
			FileOutputStream fos = c.openFileOutput(PLAN_WEATHER,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (plan != null) {
				oos.writeObject(plan);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("保存天气情况", e);
		}
	}

	/**
	 * 保存圈子列表信息
	 * 
	 * @param c
	 * @param circleList
	 */
	public void saveCircleList(Context c,
			List<Map<String, Object>> circleList) {
		try {
			FileOutputStream fos = c.openFileOutput(CIRCLE_LIST,
					Context.MODE_PRIVATE);
			// Same sequence format as saveLastResult7: one object per list element with no count
			// written, but the file stream is not wrapped in its own finally here.
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (circleList != null) {
				for (Map<String, Object> circle : circleList) {
					oos.writeObject(circle);
				}
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存圈子列表出错", e);
		}
	}

	/**
	 * 获取圈子列表信息
	 * 
	 * @param c
	 */
	public List<Map<String, Object>> getCircleList(Context c) {
		List<Map<String, Object>> circleList = null;
		try {
			circleList = new ArrayList<Map<String, Object>>();
			// A missing file makes openFileInput throw, and the catch returns an empty list, so
			// callers always get a list.
			FileInputStream is = c.openFileInput(CIRCLE_LIST);
			ObjectInputStream ois = new ObjectInputStream(is);
			// Example: a list saved empty has only a stream header, so the first readObject throws
			// EOFException and the returned list is empty.
			while (true) {
				try {
					Map<String, Object> circle = (Map<String, Object>) ois
							.readObject();
					circleList.add(circle);
				} catch (EOFException e) {
					break;
				}

			}
			ois.close();
			is.close();
		} catch (Exception e) {
			circleList = new ArrayList<Map<String, Object>>();
		}
		return circleList;
	}

	/**
	 * 保存圈子话题列表信息
	 * 
	 * @param c
	 * @param typeId
	 * @param topicList
	 */
	public void saveCircleTopic(Context c, String typeId,
			Map<String, Object> topicList) {
		try {
			// The file name is the prefix plus typeId, for example typeId "3" gives
			// "circle_topic_list3". A null typeId is concatenated as the text "null".
			FileOutputStream fos = c.openFileOutput(CIRCLE_TOPOC_LIST + typeId,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (topicList != null) {
				oos.writeObject(topicList);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存圈子话题列表", e);
		}
	}

	/**
	 * 获取圈子话题列表信息
	 * 
	 * @param c
	 * @param typeId
	 */
	public Map<String, Object> getCircleTopic(Context c, String typeId) {
		Map<String, Object> topicList;
		try {
			// No existence check: a missing, empty or corrupt file throws inside readObject, and
			// the catch returns a fresh empty HashMap instead of null, unlike the getLastResult
			// getters.
			topicList = (Map<String, Object>) readObject(c, CIRCLE_TOPOC_LIST + typeId);
		} catch (Exception e) {
			topicList = new HashMap<String, Object>();
		}
		return topicList;
	}

	/**
	 * 保存圈子排行信息
	 * 
	 * @param c
	 * @param topicList
	 */
	public void saveCircleRankings(Context c, Map<String, Object> topicList) {
		try {
			// The single rankings file is replaced on each save.
			FileOutputStream fos = c.openFileOutput(CIRCLE_RANKINGS,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (topicList != null) {
				oos.writeObject(topicList);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存圈子话题列表", e);
		}
	}

	/**
	 * 获取圈子排行信息
	 * 
	 * @param c
	 */
	public Map<String, Object> getCircleRankings(Context c) {
		Map<String, Object> topicList;
		try {
			// Same empty-map fallback as getCircleTopic, so callers can read keys without a null
			// check.
			topicList = (Map<String, Object>) readObject(c, CIRCLE_RANKINGS);
		} catch (Exception e) {
			topicList = new HashMap<String, Object>();
		}
		return topicList;
	}

	/**
	 * 保存健康说列表信息
	 * 
	 * @param c
	 * @param topicList
	 * @param typeId
	 */
	public void saveReadsList(Context c, Map<String, Object> topicList,
			int typeId) {
		try {
			// The int typeId is turned into text by concatenation, so the key must match the value
			// later passed to getReadList.
			FileOutputStream fos = c.openFileOutput(READ_LIST + typeId,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (topicList != null) {
				oos.writeObject(topicList);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存健康说列表", e);
		}
	}

	/**
	 * 获取健康说列表信息
	 * 
	 * @param c
	 * @param typeId
	 */
	public Map<String, Object> getReadList(Context c, int typeId) {
		Map<String, Object> topicList;
		try {
			// A typeId that was never saved has no file, so this returns an empty map.
			topicList = (Map<String, Object>) readObject(c, READ_LIST + typeId);
		} catch (Exception e) {
			topicList = new HashMap<String, Object>();
		}
		return topicList;
	}

	/**
	 * 保存发现 - 疾病自测列表
	 * 
	 * @param c
	 * @param discoverList
	 */
	public void saveDiscoverSeekTestList(Context c,
			Map<String, Object> discoverList) {
		try {
			// Same single-map save pattern, targeting the DISCOVER_SEEKTEST_LIST file.
			FileOutputStream fos = c.openFileOutput(DISCOVER_SEEKTEST_LIST,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (discoverList != null) {
				oos.writeObject(discoverList);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 疾病自测列表", e);
		}
	}

	/**
	 * 获取发现 - 疾病自测列表
	 * 
	 * @return
	 */
	public Map<String, Object> getDiscoverSeekTestList(Context c) {
		Map<String, Object> discoverList;
		try {
			// Falls back to an empty map when the file is missing or unreadable.
			discoverList = (Map<String, Object>) readObject(c, DISCOVER_SEEKTEST_LIST);
		} catch (Exception e) {
			discoverList = new HashMap<String, Object>();
		}
		return discoverList;
	}

	/**
	 * 保存Result信息
	 * 
	 * @param c
	 * @param resultInfo
	 */
	public void saveResultInfo(Context c, Map<String, Object> resultInfo) {
		try {
			// Stores the map in the SYS_RESULTIFNO file, which delLastResult does not clear.
			FileOutputStream fos = c.openFileOutput(SYS_RESULTIFNO,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (resultInfo != null) {
				oos.writeObject(resultInfo);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存体质结果信息", e);
		}
	}

	/**
	 * 获取Result信息
	 * 
	 * @return
	 */
	public Map<String, Object> getResultInfo(Context c) {
		Map<String, Object> resultInfo;
		try {
			// Falls back to an empty map on any read failure, including a file that was never
			// saved.
			resultInfo = (Map<String, Object>) readObject(c, SYS_RESULTIFNO);
		} catch (Exception e) {
			resultInfo = new HashMap<String, Object>();
		}
		return resultInfo;
	}

	/**
	 * 保存发现 - 我的问诊列表
	 * 
	 * @param c
	 * @param discoverList
	 */
	public void saveOnlineaskQuestion(Context c,
			Map<String, Object> discoverList) {
		try {
			// Replaces the ONLINEASK_QUESTION file on each save.
			FileOutputStream fos = c.openFileOutput(ONLINEASK_QUESTION,
					Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			if (discoverList != null) {
				oos.writeObject(discoverList);
			}
			oos.close();
			fos.close();
		} catch (Exception e) {
			KSLog.printException("本地文件 - 保存我的问诊列表", e);
		}
	}

	/**
	 * 获取发现 - 我的问诊列表
	 * 
	 * @return
	 */
	public Map<String, Object> getOnlineaskQuestion(Context c) {
		Map<String, Object> discoverList;
		try {
			// Falls back to an empty map, so a missing file and an empty saved map look the same
			// to callers.
			discoverList = (Map<String, Object>) readObject(c, ONLINEASK_QUESTION);
		} catch (Exception e) {
			discoverList = new HashMap<String, Object>();
		}
		return discoverList;
	}
	
	/**
	 * 获取城市 
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getCitys(Context c) {
		List<Map<String, Object>> citys;
		try {
			citys = new ArrayList<Map<String, Object>>();
			// Reads from the raw resource packaged with the app, not from private files, so this
			// data is read-only and has no matching save method. It uses the same back-to-back map
			// format as the circle list.
			InputStream is = c.getResources().openRawResource(R.raw.citys);
			ObjectInputStream ois = new ObjectInputStream(is);
			// Reads until EOFException ends the stream. Any other error, including a missing
			// resource, throws away the partial list and returns an empty one.
			while (true) {
				try {
					Map<String, Object> city = (Map<String, Object>) ois.readObject();
					citys.add(city);
				} catch (EOFException e) {
					break;
				}
			}
			ois.close();
			is.close();
		} catch (Exception e) {
			citys = new ArrayList<Map<String, Object>>();
		}
		return citys;
	}
	

	/**
	 * 读取本地对象文件，读取出错时也关闭文件
	 */
	private Object readObject(Context c, String fileName) throws Exception {
		// Shared reader for the single-map getters: it returns the first serialized object and
		// always closes the file, but passes every exception (missing file, EOF, bad class) on to
		// the caller, which picks null or an empty map.
		FileInputStream is = c.openFileInput(fileName);
		try {
			return new ObjectInputStream(is).readObject();
		} finally {
			is.close();
		}
	}
}

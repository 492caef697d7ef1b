/*
 * Walks the user through follow-up symptom questions for each scanned tongue region, one region
 * per page, and then sends the ticked answers for analysis. onCreate reads the SIDE, TIP, MIDDLE
 * and ROOT entries from the incoming data and labels each region on the tongue view. It queues
 * only the regions that carry questions into list. curIndex moves through list with the next
 * button and with back navigation, and initData redraws the four question rows each time. Ticks
 * are kept per region sid in checkMap, so they come back when a page is revisited. On the last
 * page the button posts checkMap and, on statusCode 8, stores the result and opens the result
 * screen.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSDialogAskQuestion;
import com.jalsavel.semihealth.customui.KSTongueView2;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 伴随症状
 */
public class DotryAskQuestionActivity extends BaseActivity {

	private KSTongueView2 tongueView;
	private TextView textDesc;
	private RelativeLayout layout1, layout2, layout3, layout4;
	private Button buttonNext;

	/**
	 * Sid of the region on screen. The check listener and isCheck use it to pick the right set in
	 * checkMap.
	 */
	private String curSid;
	/**
	 * One entry per region that has at least one question, in SIDE, TIP, MIDDLE, ROOT order. Each
	 * entry is a copy of the incoming map with the region name added under "data".
	 */
	private List<Map<String, Object>> list;
	/**
	 * Set just before the post and cleared by finish, loadingDismiss and the first handled
	 * response. onFinish therefore acts once per request and drops responses that arrive after the
	 * screen or the loading dialog has closed.
	 */
	private boolean inHttp;
	/**
	 * Filled by onSuccess and read by onFinish, which only acts when it is non-null.
	 */
	private JSONObject jsonObject;
	/**
	 * Maps a region sid to the qids ticked for it and is sent as JSON in the "data" parameter.
	 * addData creates an empty set for every non-null region, including regions without questions,
	 * so those are sent as empty sets.
	 */
	private Map<String, Set<String>> checkMap;
	private int curIndex;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Chooses the analytics event by user kind: no user gives try, help mode gives help, no
		// lastHisId gives reg, and otherwise again.
		Map<String, Object> user = getUser_2();
		if (user == null) {
			umOnEvent("ask_open_try");
		} else {
			if (isHelp()) {
				umOnEvent("ask_open_help");
			} else {
				String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
				if (KSStringUtil.isEmpty(lastHisId)) {
					umOnEvent("ask_open_reg");
				} else {
					umOnEvent("ask_open_again");
				}
			}
		}

		// Unless the "notshow_askquestion" preference is true, the intro dialog opens one second
		// later, after the layout below is in place.
		boolean isNotShow = SharedPrefsSysUtil.getValue(context, "notshow_askquestion", false);
		if (!isNotShow) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					new KSDialogAskQuestion(context).show();
				}
			}, 1000);
		}

		setContentView(R.layout.activity_dotry_askquestion);
		setTitle("伴随症状");
		initView();

		// The call order of addData fixes the page order. If no region has questions, initData is
		// not called here. The first button press then finds curIndex 0 is not list.size() - 1
		// (which is -1), moves curIndex to 1, and initData's past-the-end branch opens
		// DotryResultActivity with the incoming data.
		if (null != data) {
			checkMap = new HashMap<String, Set<String>>();
			list = new ArrayList<Map<String, Object>>();

			Map<String, Object> obj = (Map<String, Object>) data.get("SIDE");
			addData("SIDE", obj);
			Map<String, Object> obj1 = (Map<String, Object>) data.get("TIP");
			addData("TIP", obj1);
			Map<String, Object> obj2 = (Map<String, Object>) data.get("MIDDLE");
			addData("MIDDLE", obj2);
			Map<String, Object> obj3 = (Map<String, Object>) data.get("ROOT");
			addData("ROOT", obj3);

			if (list.size() != 0) {
				curIndex = 0;
				initData();
			}

		}

	}

	/**
	 * Handles three cases. A null region is labelled with its region name plus the "not scanned"
	 * text. A region with questions is queued and labelled with its sname. A region with an empty
	 * or absent question list is labelled with the "normal" text. The HashMap copy keeps the added
	 * "data" key out of the caller's map.
	 */
	@SuppressWarnings("unchecked")
	private void addData(String part, Map<String, Object> obj) {
		if (obj == null) {
			String value = getString(R.string.comm_noscan);
			if ("ROOT".equals(part)) {
				tongueView.showTongueRoot(getString(R.string.tongue_root) + ":" + value);
			} else if ("MIDDLE".equals(part)) {
				tongueView.showTongueMiddle(getString(R.string.tongue_middle) + ":" + value);
			} else if ("SIDE".equals(part)) {
				tongueView.showTongueSide(getString(R.string.tongue_side) + ":" + value);
			} else if ("TIP".equals(part)) {
				tongueView.showTongueTip(getString(R.string.tongue_tip) + ":" + value);
			}
		} else {
			Map<String, Object> map = new HashMap<String, Object>(obj);
			checkMap.put(KSStringUtil.getString(map.get("sid")), new HashSet<String>());
			List<Map<String, Object>> questions = (List<Map<String, Object>>) map.get("questions");
			if (questions != null && questions.size() > 0) {
				map.put("data", part);
				list.add(map);
				String value = KSStringUtil.getString(map.get("sname"));
				if ("ROOT".equals(part)) {
					tongueView.showTongueRoot(value);
				} else if ("MIDDLE".equals(part)) {
					tongueView.showTongueMiddle(value);
				} else if ("SIDE".equals(part)) {
					tongueView.showTongueSide(value);
				} else if ("TIP".equals(part)) {
					tongueView.showTongueTip(value);
				}
			} else {
				String value = getString(R.string.comm_normal);
				if ("ROOT".equals(part)) {
					tongueView.showTongueRoot(value);
				} else if ("MIDDLE".equals(part)) {
					tongueView.showTongueMiddle(value);
				} else if ("SIDE".equals(part)) {
					tongueView.showTongueSide(value);
				} else if ("TIP".equals(part)) {
					tongueView.showTongueTip(value);
				}
			}
		}
	}

	@Override
	public void finish() {
		// Clearing inHttp here makes onFinish ignore a response that arrives after the screen
		// closes.
		super.finish();
		inHttp = false;
	}

	private void initView() {
		tongueView = (KSTongueView2) findViewById(R.id.tongueView);
		textDesc = (TextView) findViewById(R.id.textDesc);

		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		layout3 = (RelativeLayout) findViewById(R.id.layout3);
		layout4 = (RelativeLayout) findViewById(R.id.layout4);
		buttonNext = (Button) findViewById(R.id.buttonNext);

		// The listener is not attached yet, so clearing the rows here writes nothing into
		// checkMap.
		tongueView.setTextTitle("小叮扫描您的舌头检测出", 16);
		setQuestionValue(layout1, "", "", false);
		setQuestionValue(layout2, "", "", false);
		setQuestionValue(layout3, "", "", false);
		setQuestionValue(layout4, "", "", false);

		// Shared by all four check boxes. It finds the question through the parent row's tag,
		// which setQuestionValue sets to the qid, and recolours the row's "10" text. It also fires
		// when setQuestionValue calls setChecked, so redraws keep checkMap in step with the boxes.
		// The button label shows analyse on the last page. On other pages it shows next if this
		// region has any tick, and "no symptom" if it has none.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean isCheck) {
				Set<String> set = checkMap.get(curSid);
				if (set == null) {
					set = new HashSet<String>();
					checkMap.put(curSid, set);
				}
				RelativeLayout parent = (RelativeLayout) button.getParent();
				TextView tv = (TextView) parent.findViewWithTag("10");
				if (isCheck) {
					set.add(KSStringUtil.getString(parent.getTag()));
					tv.setTextColor(getResources().getColor(R.color.comm_confirm_normal));
				} else {
					set.remove(KSStringUtil.getString(parent.getTag()));
					tv.setTextColor(getResources().getColor(R.color.comm_9b9b9b));
				}
				if (curIndex == list.size() - 1) {
					buttonNext.setText(R.string.comm_analyse);
				} else {
					if (set.size() > 0) {
						buttonNext.setText(R.string.comm_next);
					} else {
						buttonNext.setText(R.string.comm_nosympton);
					}
				}
			}
		};

		CheckBox checkBox1 = (CheckBox) layout1.findViewWithTag("20");
		CheckBox checkBox2 = (CheckBox) layout2.findViewWithTag("20");
		CheckBox checkBox3 = (CheckBox) layout3.findViewWithTag("20");
		CheckBox checkBox4 = (CheckBox) layout4.findViewWithTag("20");

		checkBox1.setOnCheckedChangeListener(listener);
		checkBox2.setOnCheckedChangeListener(listener);
		checkBox3.setOnCheckedChangeListener(listener);
		checkBox4.setOnCheckedChangeListener(listener);
	}

	@SuppressWarnings("unchecked")
	private void initData() {
		// Disabled until 200 ms after the redraw, so taps in that window do nothing.
		buttonNext.setEnabled(false);
		// Stepping past the last page closes this screen and opens the result screen with the
		// incoming data.
		if (curIndex > list.size() - 1) {
			finish();
			openActivity(context, data, DotryResultActivity.class);
			return;
		}
		Map<String, Object> map = list.get(curIndex);
		String part = KSStringUtil.getString(map.get("data"));
		String sid = KSStringUtil.getString(map.get("sid"));
		List<Map<String, Object>> questions = (List<Map<String, Object>>) map.get("questions");
		String curValue = "";
		if ("ROOT".equals(part)) {
			curValue = "据舌根分析，是否引起：";
		} else if ("MIDDLE".equals(part)) {
			curValue = "据舌中分析，是否引起：";
		} else if ("SIDE".equals(part)) {
			curValue = "据舌边分析，是否引起：";
		} else if ("TIP".equals(part)) {
			curValue = "据舌尖分析，是否引起：";
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(curValue);
		ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.comm_orange));
		// The span covers characters 1 and 2 of the prompt, which are the region name inside it.
		builder.setSpan(span, 1, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		textDesc.setText(builder);
		// Must be set before the loop, because each setChecked below triggers the listener, which
		// writes into checkMap.get(curSid).
		curSid = sid;

		// There are always four rows, and questions beyond the fourth are not shown. For example,
		// with two questions, rows one and two read "1.…" and "2.…", while rows three and four get
		// empty text and are hidden.
		for (int i = 0; i < 4; i++) {
			String qid = "";
			String question = "";
			if (i > questions.size() - 1) {
				qid = "";
				question = "";
			} else {
				Map<String, Object> m = questions.get(i);
				qid = KSStringUtil.getString(m.get("qid"));
				question = KSStringUtil.getString(m.get("question"));
			}
			if (KSStringUtil.isNotEmpty(question)) {
				question = (i + 1) + "." + question;
			}
			if (i == 0) {
				setQuestionValue(layout1, qid, question, isCheck(qid));
			} else if (i == 1) {
				setQuestionValue(layout2, qid, question, isCheck(qid));
			} else if (i == 2) {
				setQuestionValue(layout3, qid, question, isCheck(qid));
			} else if (i == 3) {
				setQuestionValue(layout4, qid, question, isCheck(qid));
			}
		}

		// Applies the same label rule as the check listener, based on the ticks already stored for
		// this region.
		if (curIndex == list.size() - 1) {
			buttonNext.setText(R.string.comm_analyse);
		} else {
			Set<String> set = checkMap.get(curSid);
			if (set == null || set.size() == 0) {
				buttonNext.setText(R.string.comm_nosympton);
			} else {
				buttonNext.setText(R.string.comm_next);
			}
		}
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				buttonNext.setEnabled(true);
			}
		}, 200);
	}

	private boolean isCheck(String qid) {
		Set<String> set = checkMap.get(curSid);
		return set == null ? false : set.contains(qid);
	}

	/**
	 * A row with empty text is hidden. The tag is set before setChecked so the listener that fires
	 * reads the new qid, not the previous page's.
	 */
	private void setQuestionValue(RelativeLayout layout, String qid, String value, boolean isCheck) {
		if (KSStringUtil.isEmpty(value)) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
		layout.setTag(qid);
		TextView textView = (TextView) layout.findViewWithTag("10");
		textView.setText(value);

		CheckBox checkBox = (CheckBox) layout.findViewWithTag("20");
		checkBox.setChecked(isCheck);
	}

	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
			// Tapping anywhere on a row toggles its box, which runs the shared listener.
			case R.id.layout1:
			case R.id.layout2:
			case R.id.layout3:
			case R.id.layout4:
				CheckBox checkBox = (CheckBox) view.findViewWithTag("20");
				checkBox.setChecked(!checkBox.isChecked());
				break;
			// On the last page the button sends the answers. On other pages it advances one region
			// whether or not anything is ticked.
			case R.id.buttonNext:
				if (curIndex == list.size() - 1) {
					// 请求五脏结果
					doHttp();
				} else {
					curIndex++;
					initData();
				}
				break;
		}
	}

	private void doHttp() {
		if (notNetwork()) {
			return;
		}
		// The request sends gender, hisId and checkMap as JSON. If serialization throws, the
		// "data" parameter is left out.
		showProgressDialog(context, "正在分析您的五脏情况");

		RequestParams params = new RequestParams();
		params.put("gender", KSStringUtil.getString(getAppData("gender")));
		params.put("hisId", KSStringUtil.getString(data.get("hisId")));
		try {
			params.put("data", KSJson.toJSON(checkMap).toString());
		} catch (Exception e1) {
		}

		// Resetting jsonObject stops onFinish from reusing a previous response.
		jsonObject = null;
		inHttp = true;
		KSHttp.post("/tongue/answerresult.htm", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject object) {
				super.onSuccess(statusCode, headers, object);
				jsonObject = object;
				onFinish();	// async-http 1.4.5 parses off the main thread, so onSuccess comes after onFinish
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onFinish() {
				super.onFinish();
				try {
					// The guard lets only the first call with a response through, because both the
					// library and onSuccess call onFinish.
					if (inHttp && jsonObject != null) {
						inHttp = false;
						dialog.dismiss();
						KSLog.print(TAG, "HTTP onFinish jsonObject:" + jsonObject);
						Map<String, Object> map = KSJson.toMap(jsonObject);
						// A statusCode of 8 is treated as success. Any other value shows the
						// server's msg and keeps the user on the last page.
						if (KSStringUtil.getInt(map.get("statusCode")) == 8) {
							finish();
							Map<String, Object> result = (Map<String, Object>) map.get("result");
							boolean isHelp = isHelp();
							// For help exams, examType 3 saves to the father slot, 4 to the mother
							// slot and any other value to the other slot. The result is then
							// tagged with isHelp and examType, and a "helpsuccess" broadcast is
							// sent.
							if (isHelp) {
								int helpType = KSStringUtil.getInt((Object) data.get("examType"));
								switch (helpType) {
									case 3:
										LocalFileImpl.getInstance().saveLastResultFather(context, result);
										break;
									case 4:
										LocalFileImpl.getInstance().saveLastResultMother(context, result);
										break;
									default:
										LocalFileImpl.getInstance().saveLastResultOther(context, result);
										break;
								}
								result.put("isHelp", isHelp);
								result.put("examType", helpType);
								KSUIUtil.sendBroadcast(context, "helpsuccess", null);
							} else {
								// 保存为自己最后一次体检结果
								LocalFileImpl.getInstance().saveLastResult(context, result);
							}
							// finishType 2 and the stored result are passed to the result screen
							// in place of the incoming data.
							result.put("finishType", 2);

							openActivity(context, result, DotryResultActivity.class);
						} else {
							showAlertDialog(KSStringUtil.getString(map.get("msg")));
						}
					}
				} catch (Exception e) {
					// Any failure while handling the response is only logged.
					KSLog.printException("五脏分析出错", e);
				}
			}
		});
	}

	@Override
	protected void loadingDismiss() {
		super.loadingDismiss();
		// Dismissing the loading dialog drops the pending response, because onFinish requires
		// inHttp.
		inHttp = false;
	}

	@Override
	public void doBack() {
		// On the first page, back asks for confirmation, logs an event by user kind as onCreate
		// does, and closes the screen. On later pages it returns one region, and initData restores
		// the earlier ticks from checkMap.
		if (curIndex == 0) {
			AlertDialog.Builder builder = newConfirmDialog("是否放弃本次体检？");
			builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Map<String, Object> user = getUser_2();
					if (user == null) {
						umOnEvent("ask_clickback_try");
					} else {
						if (isHelp()) {
							umOnEvent("ask_clickback_help");
						} else {
							String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
							if (KSStringUtil.isEmpty(lastHisId)) {
								umOnEvent("ask_clickback_reg");
							} else {
								umOnEvent("ask_clickback_again");
							}
						}
					}
					finish();
				}
			});
			builder.create().show();
		} else {
			curIndex--;
			initData();
		}
	}
}

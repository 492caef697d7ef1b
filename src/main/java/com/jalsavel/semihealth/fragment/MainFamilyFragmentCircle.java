/*
 * Shows a circular menu of three family slots (positions 0, 1 and 2, tied to exam types 3, 4 and
 * 2) and shows the result button only when a last exam result is stored locally for the selected
 * slot. On start it selects slot 0, then asks the server for the last exam history id of each
 * type. For each type with an id but no stored result, it downloads the result, saves it through
 * LocalFileImpl and re-runs the selection so the button state reflects the new data. curPosition
 * is the state shared by both button handlers and by that refresh.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryGetInfoHelpActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.customui.circlemenu.CircleLayout;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainFamilyFragmentCircle extends BaseFragment {

	
	private CircleLayout layoutCircle;
	private Button buttonDotry;
	private Button buttonResult;
	
	private static final int POSITION0 = 0;
	private static final int POSITION1 = 1;
	private static final int POSITION2 = 2;
	
	/**
	 * Index of the selected slot, written only by doSelected; both button handlers and the
	 * post-download refresh read it to pick father, mother or other data.
	 */
	private int curPosition;
	
	public MainFamilyFragmentCircle() {
		super();
		resId = R.layout.fragment_main_family_circle;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.tab_family);
		getView().findViewById(R.id.barItemLeft).setVisibility(View.GONE);
		
		// initView must run first: initData calls doSelected, which touches buttonResult, and that
		// field is only assigned in initView.
		initView();
		initData();
	}
	
	private void initView() {
		layoutCircle = (CircleLayout) getView().findViewById(R.id.layoutCircle);
		buttonDotry = (Button) getView().findViewById(R.id.buttonDotry);
		buttonResult = (Button) getView().findViewById(R.id.buttonResult);
	
		
		// Selection and click both go through doSelected, so landing on an item and tapping it
		// update curPosition and the result button the same way.
		layoutCircle.setOnItemSelectedListener(new CircleLayout.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(View view, int position, long id, String name) {
				doSelected(position);
			}
		});
		layoutCircle.setOnItemClickListener(new CircleLayout.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int position, long id, String name) {
				doSelected(position);
			}
		});

		buttonDotry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored info is merged before title, gender and examType are put, so those three
				// keys always override same-named keys from the stored map. For slot 2 no gender
				// is put, so a gender in the stored map survives.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("isHelp", true);
				Map<String, Object> data = null;
				switch (curPosition) {
				case POSITION0:
					data = LocalFileImpl.getInstance().getDotryInfoFather(getActivity());
					if(data != null) {
						params.putAll(data);
					}
					
					params.put("title", getString(R.string.comm_father));
					params.put("gender", "0");
					params.put("examType", 3);
					break;
				case POSITION1:
					data = LocalFileImpl.getInstance().getDotryInfoMother(getActivity());
					if(data != null) {
						params.putAll(data);
					}
					
					params.put("title", getString(R.string.comm_mother));
					params.put("gender", "1");
					params.put("examType", 4);
					break;
				case POSITION2:
					data = LocalFileImpl.getInstance().getDotryInfoOther(getActivity());
					if(data != null) {
						params.putAll(data);
					}
					
					params.put("title", getString(R.string.comm_friend));
					params.put("examType", 2);
					break;
				default:
					break;
				}
				
				// The help activity opens for any position; outside 0-2 it receives only isHelp.
				KSUIUtil.openActivity(getActivity(), params, DotryGetInfoHelpActivity.class);
			}
		});
		
		buttonResult.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> params = new HashMap<String, Object>();
				// Each of the three cases replaces params with the stored result, which may be
				// null; type is 3 for father, 4 for mother and 2 for other, matching the exam
				// types used in initData.
				int type = 2;
				switch (curPosition) {
				case POSITION0:
					type = 3;
					params = LocalFileImpl.getInstance().getLastResultFather(getActivity());
					break;
				case POSITION1:
					type = 4;
					params = LocalFileImpl.getInstance().getLastResultMother(getActivity());
					break;
				case POSITION2:
					type = 2;
					params = LocalFileImpl.getInstance().getLastResultOther(getActivity());
					break;
				default:
					break;
				}
				
				// A null map means no result is stored for the slot; doSelected hides the button
				// in that case, so this mainly guards a stale tap.
				if(params != null) {
					params.put("isHelp", true);
					params.put("examType", type);
					
					KSUIUtil.openActivity(getActivity(), params, DotryResultActivity.class);
				}
			}
		});
	}
	

	private void initData() {
		// Selects slot 0 at once so the button reflects cached results before the network reply
		// arrives.
		doSelected(0) ;
		
		
		RequestParams params = new RequestParams();
		params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
		KSHttp.post("/tongue/querylastexamhis.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String, Object> result = KSJson.toMap(response);
					KSLog.print("最后一次的体检历史 map:" + result);
					
					// A body statusCode of 8 is treated as success; any other value, or any
					// exception while reading the map, leaves the cached results untouched.
					if(KSStringUtil.getInt(result.get("statusCode")) == 8) {
						Map<String, Object> data = (Map<String, Object>) result.get("result");
						
						// Keys tongue_exam_type3, tongue_exam_type4 and tongue_exam_type2 hold the
						// history ids for father, mother and other, passed on with their type.
						String hisIdFather = KSStringUtil.getString(data.get("tongue_exam_type3"));
						getLastResult(3, hisIdFather);
						
						String hisIdMother = KSStringUtil.getString(data.get("tongue_exam_type4"));
						getLastResult(4, hisIdMother);
						
						String hisIdOther = KSStringUtil.getString(data.get("tongue_exam_type2"));
						getLastResult(2, hisIdOther);
					}
				} catch (Exception e) {
				}
			};
		}) ;
	}
	
	
	/**
	 * Downloads a result only when hisId is non-empty and nothing is cached for that type, so a
	 * stored result is never fetched again. Type 3 maps to father and 4 to mother; every other
	 * value maps to other.
	 */
	private void getLastResult(final int type, String hisId) {
		if(KSStringUtil.isEmpty(hisId)) {
			return ;
		}
		
		Map<String, Object> data  = null;
		if(type == 3) {
			data = LocalFileImpl.getInstance().getLastResultFather(getActivity());
		} else if(type == 4){
			data = LocalFileImpl.getInstance().getLastResultMother(getActivity());
		} else {
			data = LocalFileImpl.getInstance().getLastResultOther(getActivity());
		}
		
		if(data != null) {
			return ;
		}
		
		RequestParams params = new RequestParams();
		params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
		params.put("hid", hisId);
		
		KSHttp.post("/tongue/loadtonguehis.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String, Object> result = KSJson.toMap(response);
					if(KSStringUtil.getInt(result.get("statusCode")) == 8) {
						Map<String, Object> data = (Map<String, Object>) result.get("result");
						
						if(type == 3) {
							LocalFileImpl.getInstance().saveLastResultFather(getActivity(), data);
						} else if(type == 4) { 
							LocalFileImpl.getInstance().saveLastResultMother(getActivity(), data);
						} else {
							LocalFileImpl.getInstance().saveLastResultOther(getActivity(), data);
						}
						
						// Refreshes with curPosition rather than the downloaded type, because the
						// user may have moved to another slot while the request was running.
						doSelected(curPosition);
					}
				} catch (Exception e) {
				}
			}
		});
		
	}

	/**
	 * Stores the position, then shows the result button only if a stored result exists for it. For
	 * a position outside 0-2, params stays an empty non-null map, so the button is shown.
	 */
	private void doSelected(int position) {
		curPosition = position;
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		switch (position) {
		case POSITION0:
			params = LocalFileImpl.getInstance().getLastResultFather(getActivity());
			break;
		case POSITION1:
			params = LocalFileImpl.getInstance().getLastResultMother(getActivity());
			break;
		case POSITION2:
			params = LocalFileImpl.getInstance().getLastResultOther(getActivity());
			break;
		default:
			break;
		}
		
		if(params == null) {
			buttonResult.setVisibility(View.GONE);
		} else {
			buttonResult.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 求助"望诊"成功
	 */
	public void helpSuccess() {
		// Re-checks the stored result for the current slot so the result button appears once one
		// has been saved.
		doSelected(curPosition);
	}
}

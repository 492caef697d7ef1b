/*
 * A paged response with the same outer shape as MonitorInfo, except that its rows hold the at*
 * record fields and the profiles atUserInfo and userInfo. Unlike MonitorInfo, none of these
 * classes implements Serializable, so instances cannot be put into an intent or bundle as
 * Serializable. The nested types are non-static inner classes, so each one needs an instance of
 * its enclosing class to exist. The data classes only hold values.
 */
package com.jalsavel.semihealth.entity;

import java.util.List;

public class MonitorListInfo {
	public String msg;
	public int statusCode;
	public ResultInfo result;
	public class ResultInfo{
		public int beginIndex;
		public int curPage;
		public int pageSize;
		public int total;
		public int totalPage;
		public List<CurPageDatas> curPageDatas;
		public class CurPageDatas{
			public String atAddTime;
			public String atChangeTime;
			public String atId;
			public String atStatus;
			public String atUserId;
			/**
			 * Profile of the user named by atUserId.
			 */
			public AtUserInfo atUserInfo;
			public String userId;
			public UserInfo userInfo;
			/**
			 * Field list identical to UserInfo, declared as a distinct type.
			 */
			public class AtUserInfo{
				public String activeTime;
				public int age;
				public String birthday;
				public String email;
				public String gender;
				public String height;
				public String lastHisId;
				public String lastLoginTime;
				public String location;
				public String newPass;
				public String nextHisTime;
				public String nickName;
				public String photo;
				public String registTime;
				public String signature;
				public String status;
				public String userGrade;
				public String userId;
				public String userName;
				public String userPass;
				public String userPoint;
				public String userPri;
				public String userType;
				public String weight;
			}
			public class UserInfo{
				public String activeTime;
				public int age;
				public String birthday;
				public String email;
				public String gender;
				public String height;
				public String lastHisId;
				public String lastLoginTime;
				public String location;
				public String newPass;
				public String nextHisTime;
				public String nickName;
				public String photo;
				public String registTime;
				public String signature;
				public String status;
				public String userGrade;
				public String userId;
				public String userName;
				public String userPass;
				public String userPoint;
				public String userPri;
				public String userType;
				public String weight;
			}
		}
	}
}

/*
 * A serializable paged response: a status code and message, plus a result holding page counters
 * and a list of rows. Each row carries a monitoring record's ids, times and status, together with
 * two nested user profiles: moUserInfo, matching moUserId, and userInfo, matching userId. The
 * nested classes are non-static inner classes, so each instance keeps a reference to its enclosing
 * object, and serializing a nested object also writes out the objects that enclose it. Every class
 * here implements Serializable for that reason. Nothing is computed; the fields only hold values.
 */
package com.jalsavel.semihealth.entity;

import java.io.Serializable;
import java.util.List;

public class MonitorInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	public String msg;
	public int statusCode;
	public ResultInfo result;
	/**
	 * Inner, not static: an instance needs an enclosing MonitorInfo.
	 */
	public class ResultInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		public int beginIndex;
		public int curPage;
		public int pageSize;
		public int total;
		public int totalPage;
		public List<CurPageDatas> curPageDatas;
		public class CurPageDatas implements Serializable{
			private static final long serialVersionUID = 1L;
			public String addUserId;
			public String moAddTime;
			public String moId;
			public String moRequestTime;
			public String moStatus;
			public String moUserId;
			/**
			 * Profile of the user named by moUserId.
			 */
			public MouserInfo moUserInfo;
			public String userId;
			public UserInfo userInfo;
			/**
			 * Same fields as UserInfo but a separate type, so the two cannot be assigned to each
			 * other.
			 */
			public class MouserInfo implements Serializable{
				private static final long serialVersionUID = 1L;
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
			public class UserInfo implements Serializable{
				private static final long serialVersionUID = 1L;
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

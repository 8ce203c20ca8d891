/*
 * Central table of string constants for the network, receiver and utility code. TRS_CODE holds two
 * kinds of value: absolute HTTP addresses for configuration, banner, icon, advertisement and bank
 * data, and bare action names such as "getVerificationCode.action" that are handed to the network
 * layer as request targets, as GetIdentifyCode does. CONSTANTS holds key names plus the local
 * database name and version. Every value is final except user_agreement.
 */
package com.calbetor.client.phone.net;

public class Dict {
	/**
	 * Newline and tab separators for any code that builds delimited text.
	 */
	public static final String RETURN = "\n";
	public static final String TAB = "\t";
	
	public static final String CHANNEL_CALBETOR_CLIENT_PHONE = "A2";
	public static final String ANDROID_DEVICE_CODE = "3";
	
	/**
	 * One of several absolute addresses on the portal host; the page names at the end of TRS_CODE
	 * are relative and carry no host of their own.
	 */
	public static final String LICENSE_PATH = "http://www.clinic-portal.example/";
	
	/**
	 * 交易代码
	 */
	public static class TRS_CODE{
		//-------------------------网络请求baseURL---------------------
		public static final String SERVICE_PATH = "http://www.clinic-portal.example/app/v1/config.php";
		/**
		 * The only entry that targets a bare IP address and port rather than the portal host, and
		 * it names a static JSON file rather than an endpoint path.
		 */
		public static final String DOCTOR_DEPARTMENT_ADDRESS = "http://203.0.113.10:8080/dronline/dronline_config.json"; // 获取医生级别+科室
		/**
		 * The banner, icon, advertisement and bank entries share the /app/v1/android/ path and
		 * differ only in the last segment, so a change to that path must be made in all four.
		 */
		public static final String INSPECT  = "http://www.clinic-portal.example/app/v1/android/banner"; // 轮播图
		public static final String INSPECT_ICON  = "http://www.clinic-portal.example/app/v1/android/icon"; // icon
		public static final String INSPECT_ADVERTISEMENT = "http://clinic-portal.example/app/v1/android/advertisement"; // advertisement
		public static final String BANK  = "http://www.clinic-portal.example/app/v1/android/banks"; // 银行
		
		//-------------------------账户----------------------------
		public static final String QUERY_USER_ACCOUNT_BY_USER_ID = "queryUserAccountByUserId.action";//账户	查询用户账户信息
		/**
		 * GetIdentifyCode posts this action with the phone number under CONSTANTS.MOBILE and an
		 * "action" value chosen by its caller, so one action name covers every purpose that caller
		 * passes.
		 */
		public static final String GET_VERIFICATION_CODE = "getVerificationCode.action";//账户	注册获取手机验证码
		public static final String USER_REGISTER = "userRegister.action";//账户	使用手机号注册用户
		public static final String USER_LOGON = "userLogon.action";//账户	使用手机号登录
		public static final String LOGON_BY_OPENID  = "LogonByOpenId.action";
		public static final String SAVE_USER_SIGNS = "saveUserSigns.action";//个人中心	保存签名
		public static final String LOGOUT = "logout.action";//个人中心	登出
		public static final String SAVE_FEEDBACK = "saveFeedback.action";//个人中心	意见反馈
		public static final String GET_MY_EXTENSION = "getMyExtension.action";//个人中心	我的推广
		public static final String GET_MARKET_BY_RECHARGE = "getMarketByRecharge.action";//我的钱包	充值优惠
		public static final String GET_USER_BILL_INFO = "getUserBillInfo.action";//我的钱包	我的账单
		public static final String SUBMIT_USER_CASH_APPLY = "submitUserCashApply.action";//我的钱包	提现申请
		public static final String GET_BACK_PASSWORD = "getBackPassword.action";//个人中心	找回密码
		
		//-------------------------档案---------------------------------
		public static final String FIND_USER_RECORDS = "findUserRecords.action";//个人中心	查询问诊单
		public static final String SAVE_USER_INFO = "saveUserInfo.action";//个人中心	保存/编辑个人资料
		public static final String FIND_USER_INFO_BY_ID = "findUserInfoById.action";//个人中心	根据用户ID查询用户信息（档案）
		public static final String FIND_USER_INFO_BY_MOBILE = "findUserInfoByMobile.action";//个人中心	根据用户手机号码查询用户信息（档案）
		public static final String DELETE_USER_INFO_BY_ID = "deleteUserInfoById.action";//根据id删除user info
		public static final String SAVE_FAMILY_MEMBER = "saveFamilyMember.action";//保存家庭成员（档案）
		public static final String FIND_USER_FAMILY_LIST = "findUserFamilyList.action";//查询家庭成员列表（档案）
		public static final String FIND_ALL_DOCTOR_RECORD_HISTORY = "findAllDoctorRecordHistory.action";//个人中心	医生处方记录（档案）
				
		//-------------------------病史---------------------------------		
		public static final String SAVE_USER_HEALTH_RECORDS = "saveUserHealthRecords.action";//个人中心	保存健康档案	（病史）
		public static final String FIND_USER_HEALTH_RECORDS = "findUserHealthRecords.action";//个人中心	获取健康档案	（病史）
		/**
		 * The value is delUserHealthCourseById, which does not follow the records wording of the
		 * constant name, so search for the constant when tracing callers.
		 */
		public static final String DEL_USER_HEALTH_RECORDS_BY_ID = "delUserHealthCourseById.action";//删除家族病史	（病史）
		
		//-------------------------订单--------------------------------
		public static final String SUB_ORDER_VERIFICATION = "subOrderVerification.action";//个人中心	提交订单校验码	
		
		//-------------------------医生服务------------------------------
		public static final String QUERY_DOCTOR_RECORD_HISTORY = "queryDoctorRecordHistory.action";//个人中心	医生处方记录
		public static final String QUERY_DOCTOR_LIST = "queryDoctorList.action";//查询医生信息（首页）
		public static final String QUERY_DOCTOR_BY_DEPT = "queryDoctorByDept.action";//获取科室医生信息（首页）
		public static final String INVOLVED = "involved.action";//查询已预约,免费问诊次数，在线问诊次数（首页） 
		public static final String GET_DOCTOR_INFO_BY_ID = "getDoctorInfoById.action";//查询医生详情（首页）
		public static final String QUERY_DOCTOR_AND_MED_INTION = "queryDoctorAndMedIntion.action";//医生处方和医药详情（首页）
		public static final String QUERY_SESSION_STATUS = "querySessionStatus.action";//判断医生是否在线（首页）
		public static final String GET_MED_INFO_BY_ID = "getMedInfoById.action";//查询医药详情（首页）
		public static final String SAVE_DOCTOR_OPINION = "saveDoctorOpinion.action";//保存医生处方（首页）
		public static final String FIND_DOCTOR_OPINION = "findDoctorOpinion.action";//查询医生处方（首页）
		public static final String SAVE_USER_FAVORITES_DOCTOR = "saveUserFavoritesDoctor.action";//收藏医生
		
		//-------------------------消息---------------------------------	
		public static final String GET_LETTERS = "getLetters.action";//系统消息列表
		public static final String QUERY_USER_LETTERS = "queryUserLetters.action";//查询我的通信记录(视频通话记录、图文通信记录)
		
		//---------------------------支付-------------------------------
		public static final String GET_MARKET_CASH_DISCOUNT = "queryMarketCashDiscount.action";//查询充值优惠规则
		public static final String QUERY_USER_PAYS ="queryUserPays.action"; //写入流水信息
		public static final String QUERY_USER_PAYS_BY_ID ="queryUserPaysById.action"; //更新流水信息
		
		//----------------------------通用---------------------------------
		public static final String GET_APP_VERSION = "getAppVersion.action";//获取最新版本号
		public static final String UPLOAD_FILE = "uploadFile.action";//上传文件
		public static final String UPT_USER_INFO = "uptUserInfo.action";//更改用户信息
		
		/**
		 * These three page names and user_agreement are plain file names with no host, so the base
		 * address must come from whatever code loads them.
		 */
		public static final String copyright_information = "copyright_information.html";//版权信息
		public static final String service_agreement = "service_agreement.html";//服务协议
		public static final String privacy_policy = "privacy_policy.html";//隐私政策
		
		/**
		 * Not final, unlike every other value in Dict, so any code can reassign it at run time and
		 * every later reader sees the new name.
		 */
		public static String user_agreement = "user_agreement.html";//用户协议
	}
	
	/**
	 * Key names and local database settings; unlike TRS_CODE these name values rather than server
	 * actions or addresses.
	 */
	public static class CONSTANTS{
		public static final String DB_NAME = "calbetor";
		public static final int DB_VERSION = 2;
		/**
		 * Holds the key name "password", not a password itself.
		 */
		public static final String PASSWORD = "password";
		
		public static final String OPENID_KEY = "openId";
		public static final String CONTENT_KEY = "content";
		public static final String BANNERS_KEY = "banners";
		public static final String ICONS_KEY = "icons";
		public static final String ADVERT_KEY = "advertisement";
		public static final String DETAIL_KEY = "detail";
		public static final String TITLE_KEY = "title";
		public static final String ICON_KEY = "icon";
		public static final String REDIRECT_KEY = "redirect";
		public static final String REDIRECT_BUNDLE_KEY = "redirect_bundle";
		public static final String VIDEO_KEY = "videoId";
		
		/**
		 * GetIdentifyCode uses this as the request parameter name for the phone number, so it must
		 * match the name the server reads.
		 */
		public static final String MOBILE = "mobile";
		/**
		 * Key spellings mix snake case here with camel case in USER_ID and others, and string keys
		 * match only when spelled exactly.
		 */
		public static final String DOCTOR_ID = "doctor_id";
		public static final String REAL_NAME = "realName";
		public static final String SEX = "sex";
		public static final String USER_ID = "userId";
		
		public static final String BIRTHDAY="birthday";
		public static final String YQM = "yqm";
		
		public static final String PROVINCE = "province";
		public static final String CITY = "city";
		public static final String DISTRICT = "district";
		public static final String COMMUNITY = "community";
		
		public static final String WEIGHT = "weight";
		public static final String HEIGHT="height";
		public static final String AGE="age";

		public static final String KEY = "key";
		public static final String IN_CALL_WAITING = "in_call_waiting";

		public static final String HEAD = "head";

	}
}

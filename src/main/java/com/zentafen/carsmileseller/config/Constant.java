/*
 * Holds string constants shared across the app: server base URLs, status codes, broadcast action
 * names, short operation names (described by their comments), and shop field keys. Every code is a
 * string, so it must be compared as text. For example, order state "10" is matched by string
 * equality, not by number. The cache, download and log paths join AppConfig.sdcardDataDir once,
 * when this class is first loaded. If that field is still null then, the paths start with "null".
 */
package com.zentafen.carsmileseller.config;

public class Constant {

	/**
	 * Every other URL here is built by appending to this base.
	 */
	public static final String ROMATE_NAME = "https://api.seller-app.example/";
	/**
	 * Ends with a slash, so a name can be added directly.
	 */
	public static final String ROMATEURL = ROMATE_NAME + "shop/v1_0/service.asmx/";
	// 图片上传处理类
	public static final String ROMATEURL_UPDATEIMG = ROMATE_NAME + "tools/upload_ajax.ashx?action=image";
	// 领猫规则
	public static final String ROMATE_RELE_URL = ROMATE_NAME + "pages/rules.html";

	/**
	 * "-1" marks an invalid login token.
	 */
	public static final String CODE_TOKEN_INVALID = "-1";
	/**
	 * Red-packet states run from "1" to "5": not started, running, paused, forbidden, empty.
	 */
	public static final String HB_STATE_NOSTART = "1";
	public static final String HB_STATE_STARTING = "2";
	public static final String HB_STATE_PAUSEING = "3";

	public static final String HB_STATE_FORBID = "4";
	public static final String HB_STATE_EMPTY = "5";

	public static final String HB_TYPE_NORMAL = "1";
	public static final String HB_TYPE_ADVANCE = "2";

	/**
	 * Order states "1" to "5" are the normal payment and review flow. States "6" to "11" cover
	 * cancel, disable, refund and return. They are declared out of numeric order.
	 */
	public static final String ORDER_STATE_CANCEL = "6";
	public static final String ORDER_STATE_DISABLE = "7";
	public static final String ORDER_STATE_REFUNDING = "8";
	public static final String ORDER_STATE_REFUNDED = "9";
	public static final String ORDER_STATE_RETURNING = "10";
	public static final String ORDER_STATE_RETURNED = "11";
	public static final String ORDER_STATE_PAY_WAIT = "1";
	public static final String ORDER_STATE_USE_WAIT = "2";
	public static final String ORDER_STATE_EVALUTE_WAIT = "3";
	public static final String ORDER_STATE_EVALUTE_ALREAD = "4";
	public static final String ORDER_STATE_EVALUTE_ADD = "5";

	public static final String BROADCAST_REFRESH_USERINFO = "broadcast_refresh_userinfo";
	/**
	 * BaseActivity listens for this action, and LocSession sends it on logout to close every
	 * screen.
	 */
	public static final String BROADCAST_ACTIVITY_EXIT_ALL = "broadcast_activity_exit_all";

	/**
	 * Action names broadcast after red-packet state changes, publishing, and order verification.
	 */
	public static final String BROADCAST_SET_HB_STATE_SUCCESS = "broadcast_set_hb_state_success";
	public static final String BROADCAST_PUBLISH_HB_SUCCESS = "broadcast_publish_hb_success";
	public static final String BROADCAST_VERIFY_ORDER_SUCCESS = "broadcast_verify_order_success";

	/**
	 * Short operation names for account and shop actions.
	 */
	public static final String USER_LOGIN = "login";
	public static final String SHOP_MODIFY_PWD = "modify_pwd";
	public static final String SHOP_CENTER = "shop_center";
	public static final String SHOP_MODIFY_INFO = "shop_edit";
	public static final String SHOP_LOGOUT = "logout";
	public static final String SHOP_LOGS = "shop_logs";
	// 上传图片
	public static final String UPLOAD_IMG = "upload_img";
	// 综合版红包列表
	public static final String HB_LIST = "hbs";
	// 普通版发布红包
	public static final String HB_SEND_COMMON = "hb_send_common";
	// 升级版发布红包
	public static final String HB_SEND_ADVANCED = "hb_send_advanced";

	/**
	 * Defined alongside the common and advanced send variants.
	 */
	public static final String HB_SEND = "hb_send";
	// 单个红包的红包详情，并获取领取领取额列表
	public static final String HB_DETAIL = "hb_detail";
	// 已领红包中数据
	public static final String HB_GRABS = "hb_grabs";
	// 更改关闭店铺时间或者红包一键开启
	public static final String HB_SETTINGS = "hb_settings";
	/**
	 * Names for validating one ticket or several, and for listing or deleting orders.
	 */
	public static final String TICKET_VALIDATE_SINGLE = "ticket_validate_single";
	public static final String TICKET_VALIDATE_MULTIPLE = "ticket_validate_multiple";
	public static final String ORDER_LIST = "order_list";
	public static final String ORDER_DELETE = "order_delete";
	// 获取订单详情
	public static final String TICKET_DETAIL_BY_ORDERID = "ticket_detail";

	/**
	 * Keys for the shop fields that can be edited.
	 */
	public static final String SHOP_EDIT_NICK = "name";
	public static final String SHOP_EDIT_PHONE = "phone";
	public static final String SHOP_EDIT_MOBILE = "mobile";
	public static final String SHOP_EDIT_SERVICE = "service";
	public static final String SHOP_EDIT_IMGURL = "img_url";
	// 获取商品列表
	public static final String GET_GOODS_LIST = "goods";
	// 取消订单
	public static final String ORDER_CANCEL = "order_cancel";
	// 获取评论列表
	public static final String COMMENT_LIST_SHOP = "comment_list";
	// 评论回复
	public static final String COMMENT_REPLY = "comment_reply";
	// 投诉
	public static final String ADVISE = "advise";
	// 检查升级
	public static final String APK_UPDATE = "apk_update";
	// 删除消息
	public static final String MESSAGE_DELETE = "message_delete";
	// 获取消息列表
	public static final String GET_MESSAGE = "messages";
	// 修改消息列表
	public static final String SET_MESSAGE_READ = "message_read";
	public static final String ACTION_GET_INDEX_SLIDES = "get_index_slides";

	// 图片缓存路径
	public static final String cachePath = AppConfig.sdcardDataDir + "/carsmileseller_cache";
	// 更新存放路径
	public static final String downLoadPath = AppConfig.sdcardDataDir + "/carsmileseller_download";
	// 错误日志存放路径
	public static final String errorLogPath = AppConfig.sdcardDataDir + "/carsmileseller_log";

}

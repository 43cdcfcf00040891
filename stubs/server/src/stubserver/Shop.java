// Stands in for the shop's backend: the shop's state (loaded from /seed.json, kept in memory) and
// the service actions the seller app posts to it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

class Shop {

	private static final String[] ORDER_TITLES = { "", "待付款", "待验证", "待评价", "已评价", "追加评价", "已取消", "已失效", "退款中", "已退款", "退货中", "已退货" };
	private static final String[] HB_STATUS_TITLES = { "", "未开始", "发放中", "已暂停", "已禁用", "已领完" };
	private static final String[] HB_TYPE_TITLES = { "", "普通红包", "升级红包" };
	private static final Set<String> TOKEN_ACTIONS = new HashSet<String>(Arrays.asList("shop_center", "shop_edit", "modify_pwd",
			"logout", "shop_logs", "order_list", "order_cancel", "order_delete", "ticket_validate_single", "ticket_validate_multiple",
			"ticket_detail", "goods", "comment_list", "comment_reply", "messages", "message_read", "message_delete", "hbs", "hb_detail",
			"hb_grabs", "hb_send", "hb_send_common", "hb_send_advanced"));

	static class Account {
		String id, user_name, password, name, service, contact_name, contact_mobile, mobile, phone, img_url, address;
	}

	static class Version {
		int versionCode, update;
		String description, url;
	}

	static class Goods {
		String id, title, img_url, sell_price, market_price, sell_count, distance;
	}

	static class Ticket {
		String code;
		boolean used;
	}

	static class Order {
		String order_no, status, goods, nick_name, grade, add_time;
		int count;
		List<Ticket> tickets = new ArrayList<Ticket>();
	}

	static class Comment {
		String id, goods, remark, score, grade, nick_name, img_url, add_time, reply;
		List<String> pictures = new ArrayList<String>();
	}

	static class Grab {
		String open_time, price, nick_name, grade, img_url;
	}

	static class RedPacket {
		String id, status, type, greetings, advert_img_url, add_time, send_time, pause_time, sex, age, car_price, province, city, area;
		int total_count;
		List<Grab> grabs = new ArrayList<Grab>();
	}

	static class Message {
		String id, type, value, title, content, post_time;
		boolean is_read;
	}

	/** A balance log entry; the seed gives days (0 = today) and time, add_time and amount are worked out on load. */
	static class Log {
		String remark, time, add_time;
		int days;
		BigDecimal value, amount;
	}

	static class Option {
		String id, name;
		List<Option> children;
	}

	static class Settings {
		List<Option> sex, age, car_price, pca;
	}

	static class Seed {
		Account account;
		Version version;
		List<Goods> goods;
		List<Order> orders;
		List<Comment> comments;
		List<RedPacket> red_packets;
		Settings settings;
		List<Message> messages;
		List<Log> logs;
	}

	private final Gson gson = new Gson();
	private final Seed data;
	private final List<String> pictures = new ArrayList<String>();
	private final List<Log> logs = new ArrayList<Log>();
	private final Set<String> tokens = new HashSet<String>();
	private final List<String[]> advice = new ArrayList<String[]>();
	private BigDecimal balance = BigDecimal.ZERO;
	private Map<String, String> form;
	private String base;

	Shop() throws IOException {
		JsonElement tree;
		try (Reader in = new InputStreamReader(Shop.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
			tree = JsonParser.parseReader(in);
		}
		data = gson.fromJson(tree, Seed.class);
		collectPictures(tree);
		for (Log l : data.logs) {
			addLog(l.remark, l.value, LocalDate.now().plusDays(l.days) + " " + l.time);
		}
	}

	/** Every "upload/..." path the seed names; the server makes a picture for each. */
	List<String> pictures() {
		return pictures;
	}

	String packagePath() {
		return data.version.url;
	}

	synchronized String lastAdvice() {
		return advice.isEmpty() ? null : advice.get(advice.size() - 1)[0];
	}

	/** Answers one service action; base is "http://host/" of the request, used for the URLs handed back. */
	synchronized JsonObject call(String action, Map<String, String> form, String base) {
		this.form = form;
		this.base = base;
		switch (action) {
			case "login":
				return login();
			case "apk_update":
				Version v = data.version;
				return ok("", obj("versionCode", v.versionCode, "update", v.update, "description", v.description, "url", url(v.url)));
			case "advise":
				advice.add(new String[] { field("content"), field("contact") });
				return ok("感谢您的反馈", "");
		}
		if (!TOKEN_ACTIONS.contains(action)) {
			return fail("不支持的操作:" + action);
		}
		if (!tokens.contains(field("token"))) {
			return answer(false, "-1", "登录已失效,请重新登录", "");
		}
		switch (action) {
			case "shop_center":
				return ok("", shopCenter());
			case "shop_edit":
				return shopEdit();
			case "modify_pwd":
				return modifyPwd();
			case "logout":
				tokens.remove(field("token"));
				return ok("退出成功", "");
			case "shop_logs":
				return ok("", array(page(logs(field("type"))), this::logJson));
			case "order_list":
				return orderList();
			case "order_cancel":
				return orderCancel();
			case "order_delete":
				return orderDelete();
			case "ticket_validate_single":
				return validateSingle();
			case "ticket_validate_multiple":
				return validateMultiple();
			case "ticket_detail":
				return ticketDetail();
			case "goods":
				return ok("", array(page(data.goods), this::goodsJson));
			case "comment_list":
				return ok("", obj("list", array(page(comments(field("level"))), this::commentJson), "all_count", "" + data.comments.size(),
						"wait_reply_count", "" + comments("6").size(), "bad_count", "" + comments("1").size()));
			case "comment_reply":
				return commentReply();
			case "messages":
				return ok("", array(data.messages, this::messageJson));
			case "message_read":
				return messageRead();
			case "message_delete":
				return messageDelete();
			case "hbs":
				return ok("", array(data.red_packets, this::packetJson));
			case "hb_detail":
				return packet() == null ? fail("红包不存在") : ok("", packetJson(packet()));
			case "hb_grabs":
				return packet() == null ? fail("红包不存在") : ok("", array(page(packet().grabs), this::grabJson));
			case "hb_send":
				return hbSend();
			case "hb_send_common":
				return hbPublish(false);
			case "hb_send_advanced":
				return hbPublish(true);
			default:
				return fail("不支持的操作:" + action);
		}
	}

	private JsonObject login() {
		Account a = data.account;
		if (!a.user_name.equals(field("user_name")) || !a.password.equals(field("password"))) {
			return fail("用户名或密码错误");
		}
		// Tokens are kept only in memory and end only through logout, so they never time out and a
		// restart invalidates all of them.
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		return ok("登录成功", token);
	}

	private JsonObject shopCenter() {
		Account a = data.account;
		int unread = 0;
		for (Message m : data.messages) {
			if (!m.is_read) {
				unread++;
			}
		}
		return obj("id", a.id, "name", a.name, "service", a.service, "contact_name", a.contact_name, "contact_mobile", a.contact_mobile,
				"img_url", url(a.img_url), "amount", money(balance), "total_income", money(sum(logs("2"))), "today_income",
				money(sum(logs("3"))), "wait_pay_count", "" + orders("1").size(), "wait_validate_count", "" + orders("2").size(),
				"wait_reply_count", "" + comments("6").size(), "cmt_count", "" + data.comments.size(), "hb_count",
				"" + data.red_packets.size(), "unread_msg_count", "" + unread, "mobile", a.mobile, "phone", a.phone);
	}

	private JsonObject shopEdit() {
		Account a = data.account;
		String value = field("field_value");
		switch (field("field_name")) {
			case "name":
				a.name = value;
				break;
			case "service":
				a.service = value;
				break;
			case "mobile":
				a.mobile = value;
				break;
			case "phone":
				a.phone = value;
				break;
			case "img_url":
				a.img_url = value;
				break;
			default:
				return fail("不能修改该项");
		}
		return ok("修改成功", "");
	}

	private JsonObject modifyPwd() {
		if (!data.account.password.equals(field("original_pwd"))) {
			return fail("原密码错误");
		}
		if (!field("new_pwd").equals(field("confirm_pwd"))) {
			return fail("两次输入的新密码不一致");
		}
		data.account.password = field("new_pwd");
		return ok("密码修改成功", "");
	}

	private JsonObject orderList() {
		String type = field("type");
		List<Order> list = "1".equals(type) || "2".equals(type) ? orders(type) : data.orders;
		return ok("", obj("list", array(page(list), this::orderJson), "all_count", "" + data.orders.size(), "wait_pay_count",
				"" + orders("1").size(), "wait_validate_count", "" + orders("2").size()));
	}

	private JsonObject orderCancel() {
		Order o = order(field("order_no"));
		if (o == null) {
			return fail("订单不存在");
		}
		if (!"1".equals(o.status)) {
			return fail("只能取消待付款的订单");
		}
		o.status = "6";
		return ok("订单已取消", "");
	}

	private JsonObject orderDelete() {
		Order o = order(field("order_no"));
		if (o == null) {
			return fail("订单不存在");
		}
		if (!Arrays.asList("3", "9", "11").contains(o.status)) {
			return fail("该订单不能删除");
		}
		data.orders.remove(o);
		return ok("订单已删除", "");
	}

	private JsonObject validateSingle() {
		String code = field("ticket");
		for (Order o : data.orders) {
			for (Ticket t : o.tickets) {
				if (t.code.equals(code) && !t.used && "2".equals(o.status)) {
					return ok("验证成功", obj("count", "1", "amount", money(useTicket(o, t))));
				}
			}
		}
		return fail("笑券无效或已被使用");
	}

	private JsonObject validateMultiple() {
		Order o = order(field("order_no"));
		if (o == null || !"2".equals(o.status)) {
			return fail("订单不存在或没有可验证的笑券");
		}
		List<Ticket> left = unused(o);
		int count = num(field("count"), 0);
		if (count < 1 || count > left.size()) {
			return fail("验证数量无效,该订单还有" + left.size() + "张笑券");
		}
		BigDecimal amount = BigDecimal.ZERO;
		for (int i = 0; i < count; i++) {
			amount = amount.add(useTicket(o, left.get(i)));
		}
		return ok("验证成功", obj("count", "" + count, "amount", money(amount)));
	}

	private JsonObject ticketDetail() {
		Order o = order(field("order_no"));
		if (o == null) {
			return fail("订单不存在");
		}
		if (!"2".equals(o.status) || unused(o).isEmpty()) {
			return fail("该订单没有可验证的笑券");
		}
		return ok("", orderJson(o));
	}

	/** Marks the ticket used, credits its price to the balance with a log entry and finishes the order when none is left. */
	private BigDecimal useTicket(Order o, Ticket t) {
		t.used = true;
		BigDecimal price = new BigDecimal(goods(o.goods).sell_price);
		addLog("笑券验证", price, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		if (unused(o).isEmpty()) {
			o.status = "3";
		}
		return price;
	}

	private JsonObject commentReply() {
		Comment c = null;
		for (Comment item : data.comments) {
			if (item.id.equals(field("id"))) {
				c = item;
			}
		}
		if (c == null) {
			return fail("评论不存在");
		}
		if (field("reply").trim().isEmpty()) {
			return fail("回复内容不能为空");
		}
		c.reply = field("reply");
		return ok("回复成功", "");
	}

	private JsonObject messageRead() {
		Message m = message(field("id"));
		if (m == null) {
			return fail("消息不存在");
		}
		m.is_read = true;
		return ok("", "");
	}

	private JsonObject messageDelete() {
		if ("0".equals(field("id"))) {
			data.messages.clear();
		} else if (!data.messages.remove(message(field("id")))) {
			return fail("消息不存在");
		}
		return ok("删除成功", "");
	}

	private JsonObject hbSend() {
		RedPacket h = packet();
		if (h == null) {
			return fail("红包不存在");
		}
		String send = field("send");
		if ("true".equals(send) && ("1".equals(h.status) || "3".equals(h.status))) {
			h.status = "2";
			return ok("红包已开始发放", "");
		}
		if ("false".equals(send) && "2".equals(h.status)) {
			h.status = "3";
			return ok("红包已暂停发放", "");
		}
		return fail("红包当前状态不能进行该操作");
	}

	private JsonObject hbPublish(boolean advanced) {
		RedPacket h = packet();
		if (h == null) {
			return fail("红包不存在");
		}
		if (advanced) {
			Settings s = data.settings;
			if (option(s.sex, field("sex")) == null || option(s.age, field("age")) == null || option(s.car_price, field("car_price")) == null
					|| area(field("province"), field("city"), field("area")) == null) {
				return fail("所选的发放条件无效");
			}
			h.sex = field("sex");
			h.age = field("age");
			h.car_price = field("car_price");
			h.province = field("province");
			h.city = field("city");
			h.area = field("area");
		}
		h.advert_img_url = field("img_url");
		h.greetings = field("greetings");
		h.send_time = field("send_time");
		h.pause_time = field("pause_time");
		return ok("红包发布成功", "");
	}

	private JsonObject orderJson(Order o) {
		Goods g = goods(o.goods);
		BigDecimal price = new BigDecimal(g.sell_price);
		BigDecimal total = price.multiply(BigDecimal.valueOf(o.count));
		// shop_income is given as the full goods amount, with no fee or commission taken off.
		return obj("order_no", o.order_no, "status", o.status, "status_title", ORDER_TITLES[Integer.parseInt(o.status)], "goods_title",
				g.title, "goods_img_url", url(g.img_url), "goods_price", money(price), "goods_amount", money(total), "shop_income",
				money(total), "count", "" + o.count, "ticket_count", "" + unused(o).size(), "add_time", o.add_time, "nick_name",
				o.nick_name, "grade", o.grade);
	}

	private JsonObject goodsJson(Goods g) {
		return obj("id", g.id, "title", g.title, "img_url", url(g.img_url), "sell_price", g.sell_price, "market_price", g.market_price,
				"sell_count", g.sell_count, "distance", g.distance);
	}

	private JsonObject commentJson(Comment c) {
		List<String> urls = new ArrayList<String>();
		for (String picture : c.pictures) {
			urls.add(url(picture));
		}
		String joined = String.join(",", urls);
		return obj("id", c.id, "title", goods(c.goods).title, "remark", c.remark, "score", c.score, "grade", c.grade, "nick_name",
				c.nick_name, "img_url", url(c.img_url), "add_time", c.add_time, "reply", c.reply, "cmt_thumb_url", joined,
				"cmt_img_url", joined);
	}

	private JsonObject messageJson(Message m) {
		return obj("id", m.id, "type", m.type, "value", "100".equals(m.type) ? url(m.value) : m.value, "title", m.title, "content",
				m.content, "is_read", "" + m.is_read, "post_time", m.post_time);
	}

	private JsonObject logJson(Log l) {
		return obj("remark", l.remark, "add_time", l.add_time, "value", (l.value.signum() > 0 ? "+" : "") + money(l.value), "amount",
				money(l.amount));
	}

	private JsonObject grabJson(Grab g) {
		return obj("open_time", g.open_time, "price", g.price, "nick_name", g.nick_name, "grade", g.grade, "img_url", url(g.img_url));
	}

	private JsonObject packetJson(RedPacket h) {
		Account a = data.account;
		Settings s = data.settings;
		Option[] pca = area(h.province, h.city, h.area);
		return obj("id", h.id, "status", h.status, "status_title", HB_STATUS_TITLES[Integer.parseInt(h.status)], "type", h.type,
				"type_title", HB_TYPE_TITLES[Integer.parseInt(h.type)], "name", a.name, "greetings", h.greetings, "img_url",
				url(a.img_url), "advert_img_url", url(h.advert_img_url), "total_count", "" + h.total_count, "left_count",
				"" + (h.total_count - h.grabs.size()), "add_time", h.add_time, "address", a.address, "mobile", a.mobile, "phone",
				a.phone, "send_time", h.send_time, "pause_time", h.pause_time, "age", choice(s.age, h.age), "sex",
				choice(s.sex, h.sex), "car_price", choice(s.car_price, h.car_price), "pca",
				obj("p_id", h.province, "c_id", h.city, "a_id", h.area, "name",
						pca == null ? "" : pca[0].name + " " + pca[1].name + " " + pca[2].name),
				"settings", gson.toJsonTree(s));
	}

	private JsonObject choice(List<Option> options, String id) {
		Option o = option(options, id);
		return o == null ? obj("id", "", "name", "") : obj("id", o.id, "name", o.name);
	}

	/** The province, city and area options of the settings' area tree, or null if the ids do not form a path in it. */
	private Option[] area(String provinceId, String cityId, String areaId) {
		Option p = option(data.settings.pca, provinceId);
		Option c = p == null ? null : option(p.children, cityId);
		Option a = c == null ? null : option(c.children, areaId);
		return a == null ? null : new Option[] { p, c, a };
	}

	private static Option option(List<Option> options, String id) {
		if (options != null && id != null) {
			for (Option o : options) {
				if (o.id.equals(id)) {
					return o;
				}
			}
		}
		return null;
	}

	private void addLog(String remark, BigDecimal value, String addTime) {
		balance = balance.add(value);
		Log l = new Log();
		l.remark = remark;
		l.value = value;
		l.add_time = addTime;
		l.amount = balance;
		logs.add(l);
	}

	/** Newest first: type 2 the income entries, 3 today's income entries, otherwise all. */
	private List<Log> logs(String type) {
		String today = LocalDate.now().toString();
		List<Log> list = new ArrayList<Log>();
		for (int i = logs.size() - 1; i >= 0; i--) {
			Log l = logs.get(i);
			boolean income = l.value.signum() > 0;
			if ("2".equals(type) ? income : !"3".equals(type) || income && l.add_time.startsWith(today)) {
				list.add(l);
			}
		}
		return list;
	}

	private static BigDecimal sum(List<Log> list) {
		BigDecimal total = BigDecimal.ZERO;
		for (Log l : list) {
			total = total.add(l.value);
		}
		return total;
	}

	private List<Order> orders(String status) {
		List<Order> list = new ArrayList<Order>();
		for (Order o : data.orders) {
			if (o.status.equals(status)) {
				list.add(o);
			}
		}
		return list;
	}

	/** Level 1 the bad ones (score 2 or less), 6 those without a reply, otherwise all. */
	private List<Comment> comments(String level) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : data.comments) {
			if ("1".equals(level) ? num(c.score, 0) <= 2 : !"6".equals(level) || c.reply == null || c.reply.isEmpty()) {
				list.add(c);
			}
		}
		return list;
	}

	private static List<Ticket> unused(Order o) {
		List<Ticket> list = new ArrayList<Ticket>();
		for (Ticket t : o.tickets) {
			if (!t.used) {
				list.add(t);
			}
		}
		return list;
	}

	private Order order(String orderNo) {
		for (Order o : data.orders) {
			if (o.order_no.equals(orderNo)) {
				return o;
			}
		}
		return null;
	}

	private Goods goods(String id) {
		for (Goods g : data.goods) {
			if (g.id.equals(id)) {
				return g;
			}
		}
		return null;
	}

	private Message message(String id) {
		for (Message m : data.messages) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return null;
	}

	private RedPacket packet() {
		for (RedPacket h : data.red_packets) {
			if (h.id.equals(field("id"))) {
				return h;
			}
		}
		return null;
	}

	/** Pages of 10, page 1 first; a page past the end is empty. */
	private <T> List<T> page(List<T> list) {
		int from = Math.min(list.size(), (Math.max(1, num(field("page"), 1)) - 1) * 10);
		return list.subList(from, Math.min(list.size(), from + 10));
	}

	private static <T> JsonArray array(List<T> list, Function<T, JsonObject> toJson) {
		JsonArray array = new JsonArray();
		for (T item : list) {
			array.add(toJson.apply(item));
		}
		return array;
	}

	/** A seed path like "upload/goods1.png" as an absolute URL on the requested host; absolute URLs stay as they are. */
	private String url(String path) {
		return path == null || path.isEmpty() || path.startsWith("http") ? path : base + path;
	}

	private String field(String name) {
		String value = form.get(name);
		return value == null ? "" : value;
	}

	private JsonObject answer(boolean success, String code, String msg, Object result) {
		return obj("success", success, "code", code, "msg", msg, "result", result);
	}

	private JsonObject ok(String msg, Object result) {
		return answer(true, "0", msg, result);
	}

	private JsonObject fail(String msg) {
		// Every failure carries code "0"; the only other failure code is "-1", sent when a login
		// has lapsed.
		return answer(false, "0", msg, "");
	}

	/** Key-value pairs as a JSON object; a null value is written as "". */
	private JsonObject obj(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			Object value = keyValues[i + 1] == null ? "" : keyValues[i + 1];
			o.add((String) keyValues[i], value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value));
		}
		return o;
	}

	private void collectPictures(JsonElement e) {
		if (e.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				collectPictures(entry.getValue());
			}
		} else if (e.isJsonArray()) {
			for (JsonElement item : e.getAsJsonArray()) {
				collectPictures(item);
			}
		} else if (e.isJsonPrimitive() && e.getAsString().startsWith("upload/") && !pictures.contains(e.getAsString())) {
			pictures.add(e.getAsString());
		}
	}

	private static String money(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static int num(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}

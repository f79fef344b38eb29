/*
 * Resolves a message's send channels from the msg_template record that matches the scene and
 * entity, and falls back to the message-center channel.
 */
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 消息渠道工具
 */
public class MessageChannelUtil {

	/** 消息中心渠道：模板未配置渠道时使用 */
	public static final String CHANNEL_MESSAGECENTER = "messagecenter";

	/** 消息模板（msg_template）：按场景和业务实体配置发送渠道 */
	private static final String MSG_TEMPLATE = "msg_template";

	/**
	 * 获取消息模板配置的发送渠道（如 "messagecenter,email"），未配置时只发消息中心
	 *
	 * @param tplScene 模板场景
	 * @param entityNumber 消息业务实体
	 * @return 发送渠道
	 */
	public static String getNotifyType(String tplScene, String entityNumber) {
		DynamicObject template = BusinessDataServiceHelper.loadSingle(MSG_TEMPLATE, "notifytype",
				new QFilter[] { new QFilter("scene", "=", tplScene), new QFilter("entitynumber", "=", entityNumber) });
		// A missing template and a template with an empty notifytype are handled the same way:
		// both give messagecenter.
		if (template != null && StringUtils.isNotEmpty(template.getString("notifytype"))) {
			return template.getString("notifytype");
		}
		return CHANNEL_MESSAGECENTER;
	}
}

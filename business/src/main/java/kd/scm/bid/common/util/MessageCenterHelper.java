/*
 * Sends message-center messages to business users from a parameter map. The three-argument
 * overload looks up the channel through MessageChannelUtil by template scene and message entity,
 * then calls the four-argument one. That method deduplicates the receivers, copies the map's
 * fields into a MessageInfo, builds link parameters from the listed names and sends the message.
 * Values are read by key with casts, so the map must hold Strings under the string keys.
 */
package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.MessageCenterServiceHelper;
import kd.bos.servicehelper.MessageInfo;

/**
 * 消息中心工具：按消息参数向业务人员发送消息
 */
public class MessageCenterHelper {

	/**
	 * 发送消息，发送渠道取消息模板场景（tplScene）和消息实体（msgentity）配置的渠道
	 *
	 * @see #sendMessagesToOpetator(Map, boolean, List, String)
	 */
	public static void sendMessagesToOpetator(Map<String, Object> msgParam, boolean useTemplate,
			List<Long> receiveUserIds) {
		// tplScene and msgentity must be String or null, or the cast throws.
		String notifyType = MessageChannelUtil.getNotifyType((String) msgParam.get("tplScene"),
				(String) msgParam.get("msgentity"));
		sendMessagesToOpetator(msgParam, useTemplate, receiveUserIds, notifyType);
	}

	/**
	 * 发送消息到消息中心。消息参数：title 标题、content 内容（为空时由模板生成）、appId 应用、
	 * msgentity 消息实体、id 业务数据id、operation 操作、tplScene 模板场景、
	 * urlParams 组成链接的参数名（如 formId、pkId，取值也在消息参数中）。
	 * 没有接收人时不发送。
	 *
	 * @param msgParam 消息参数
	 * @param useTemplate 是否按模板场景发送（为否时不带模板场景，标题和内容按传入的发送）
	 * @param receiveUserIds 接收人id，重复和空的忽略
	 * @param notifyType 发送渠道
	 */
	public static void sendMessagesToOpetator(Map<String, Object> msgParam, boolean useTemplate,
			List<Long> receiveUserIds, String notifyType) {
		// Receivers are copied in first-seen order with nulls and repeats dropped, e.g. [5, null,
		// 5, 7] becomes [5, 7].
		List<Long> userIds = new ArrayList<>();
		if (receiveUserIds != null) {
			for (Long userId : receiveUserIds) {
				if (userId != null && !userIds.contains(userId)) {
					userIds.add(userId);
				}
			}
		}
		// With no valid receiver it returns before anything is built or sent.
		if (userIds.isEmpty()) {
			return;
		}
		MessageInfo message = new MessageInfo();
		message.setTitle((String) msgParam.get("title"));
		message.setContent((String) msgParam.get("content"));
		message.setUserIds(userIds);
		// The sender is the current request's user; a non-numeric user id would make Long.valueOf
		// throw.
		String senderId = RequestContext.get().getUserId();
		message.setSenderId(senderId == null ? null : Long.valueOf(senderId));
		message.setAppId((String) msgParam.get("appId"));
		message.setEntityNumber((String) msgParam.get("msgentity"));
		message.setBizDataId(msgParam.get("id"));
		message.setOperation((String) msgParam.get("operation"));
		if (useTemplate) {
			message.setTplScene((String) msgParam.get("tplScene"));
		}
		message.setNotifyType(notifyType);
		// 链接参数
		Map<String, Object> linkParams = new LinkedHashMap<>();
		Object urlParams = msgParam.get("urlParams");
		// urlParams lists key names, and each name's value is read from the same map, e.g.
		// [formId, pkId] gives formId and pkId with their map values, in list order. A value that
		// is not a Collection leaves the link parameters empty.
		if (urlParams instanceof Collection) {
			for (Object name : (Collection<?>) urlParams) {
				linkParams.put(String.valueOf(name), msgParam.get(String.valueOf(name)));
			}
		}
		message.setLinkParams(linkParams);
		MessageCenterServiceHelper.sendMessage(message);
	}
}

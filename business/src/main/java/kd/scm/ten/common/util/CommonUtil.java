/*
 * Shared bidding helpers: resolving a project's return deadline, listing the sections suppliers
 * did not bid on, checking whether bid opening has started, and writing integers as Chinese
 * numerals. The first three read project, my-tender and bid-opening bills through
 * BusinessDataServiceHelper. toChinese splits a number into four-digit groups, and
 * sectionToChinese writes each group from the digit and unit tables below.
 */
package kd.scm.ten.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidBackTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;

/**
 * 投标公共工具
 */
public class CommonUtil {

	/**
	 * Digit characters indexed 0 to 9; index 0 is also the zero character inserted between groups.
	 */
	private static final char[] CHINESE_DIGITS = "零一二三四五六七八九".toCharArray();
	/**
	 * Place units inside a four-digit group, indexed by digit position from 0 (ones) to 3
	 * (thousands).
	 */
	private static final String[] CHINESE_UNITS = { "", "十", "百", "千" };
	/**
	 * Group units indexed by group number counted from the lowest; index 3 covers the group above
	 * 10^12.
	 */
	private static final String[] CHINESE_SECTION_UNITS = { "", "万", "亿", "万亿" };
	/**
	 * Divisors that pick out the digit at each position in sectionToChinese.
	 */
	private static final int[] POWERS_OF_TEN = { 1, 10, 100, 1000 };

	/**
	 * 项目中该回标类型的投标截止时间：只回技术标取 techdeadline，只回商务标取 busdeadline，
	 * 未配置或都回时取开标截止时间 bidopendeadline；都未配置返回 null
	 */
	public static Date getBackDeadLineDate(String backBidType, Object bidProjectId) {
		// Tries bid_project first and then rebm_project with the same id, so one id works for both
		// apps.
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
		if (bidProject == null) {
			bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "rebm_project");
		}
		if (bidProject == null) {
			return null;
		}
		Date deadline = null;
		if (BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
			deadline = bidProject.getDate("techdeadline");
		} else if (BidBackTypeEnum.BUSSINESS.getValue().equals(backBidType)) {
			deadline = bidProject.getDate("busdeadline");
		}
		// The opening deadline is used when the type-specific date is null, or when the type is
		// TECHANDBUSS or any other value.
		return deadline != null ? deadline : bidProject.getDate("bidopendeadline");
	}

	/**
	 * 供应商在项目中未投标（弃标或逾期未投标，标段投标状态为 UNTENDERED）的标段名称，
	 * 取自这些供应商在该项目的我的投标标段分录；没有时返回空列表
	 *
	 * @param bidProjectId 招标项目id
	 * @param supplierIds 供应商id
	 * @return 标段名称（不重复）
	 */
	public static List<String> getUnderTenderSectionList(Object bidProjectId, List<Object> supplierIds) {
		List<String> sectionNameList = new ArrayList<>();
		// The form name comes from CommonUtil's own package, kd.scm.ten, so this always reads
		// ten_mytender, whoever calls it.
		DynamicObject[] myTenderArray = BusinessDataServiceHelper.load(
				TenFormTypeConstants.getFormConstant("mytender", CommonUtil.class),
				"id,entry.sectionname,entry.sectionstatus",
				new QFilter[] { new QFilter("bidproject", "=", bidProjectId),
						new QFilter("supplier", "in", supplierIds) });
		for (DynamicObject myTender : myTenderArray) {
			for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
				String sectionName = myTenderEntry.getString("sectionname");
				// Only UNTENDERED rows count. Names are deduplicated across all loaded tenders and
				// kept in first-seen order, and null names are skipped.
				if (MyTenderStatus.UNTENDERED.getValue().equals(myTenderEntry.getString("sectionstatus"))
						&& sectionName != null && !sectionNameList.contains(sectionName)) {
					sectionNameList.add(sectionName);
				}
			}
		}
		return sectionNameList;
	}

	/**
	 * 校验开标状态：项目存在进行中或已完成的开标单时返回 false（不能投标、撤标）。
	 * 失效、作废、调整中的开标单不计；“未开始”和“暂存”的开标单视为尚未开标。
	 * 开标单的开标类型（opentype，取回标类型的值）为空或技术标和商务标时对所有投标生效，
	 * 否则只对回标类型相同或技术标和商务标都回的投标生效。
	 *
	 * @param bidProject 招标项目
	 * @param myTender 我的投标（backbidtype 回标类型）
	 * @return 没有进行中或已完成的开标时为 true
	 */
	public static boolean checkBidOpenStatus(DynamicObject bidProject, DynamicObject myTender) {
		// A null tender or an empty backbidtype makes every active opening count as a match in
		// isSameOpenType.
		String backBidType = myTender == null ? null : myTender.getString("backbidtype");
		DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(
				FormTypeConstants.getFormConstant("bidopen", CommonUtil.class), "billstatus,opentype",
				new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
						new QFilter("billstatus", "not in", new String[] { BillStatusEnum.INVALID.getVal(),
								BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.ADJUSTING.getVal() }) });
		for (DynamicObject bidOpen : bidOpenArray) {
			String billStatus = bidOpen.getString("billstatus");
			// Not-started (D) and saved (A) openings do not block; any other remaining status
			// blocks when the type matches.
			if (BillStatusEnum.DISBEGIN.getVal().equals(billStatus) || BillStatusEnum.SAVE.getVal().equals(billStatus)) {
				continue;
			}
			// Returns at the first blocking opening; with no openings, or none blocking, the
			// method returns true.
			if (isSameOpenType(bidOpen.getString("opentype"), backBidType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 开标类型是否包含该回标类型
	 */
	private static boolean isSameOpenType(String openType, String backBidType) {
		String all = BidBackTypeEnum.TECHANDBUSS.getValue();
		// An empty value or TECHANDBUSS on either side matches; otherwise the two types must be
		// equal, so a TECHNICAL opening does not block a BUSSINESS tender.
		return StringUtils.isEmpty(openType) || StringUtils.isEmpty(backBidType) || all.equals(openType)
				|| all.equals(backBidType) || openType.equals(backBidType);
	}

	/**
	 * 阿拉伯数字转中文数字，如 "1" 为 "一"，"10" 为 "十"，"105" 为 "一百零五"；不是整数时原样返回
	 */
	public static String toChinese(String number) {
		// After trimming, accepts an optional minus sign and 1 to 16 digits, which fits in a long;
		// decimals and anything else come back unchanged.
		if (StringUtils.isBlank(number) || !number.trim().matches("-?\\d{1,16}")) {
			return number;
		}
		long value = Long.parseLong(number.trim());
		if (value == 0) {
			return String.valueOf(CHINESE_DIGITS[0]);
		}
		StringBuilder result = new StringBuilder();
		if (value < 0) {
			result.append("负");
			// At most 16 digits keeps the negated value within long range.
			value = -value;
		}
		// start marks where the digits begin, after any minus sign, so the checks below ignore the
		// sign.
		int start = result.length();
		// 每四位一节，从高到低
		List<Integer> sections = new ArrayList<>();
		// Groups are collected lowest first, e.g. 12345 gives [2345, 1], so group i takes unit
		// index i.
		for (long rest = value; rest > 0; rest /= 10000) {
			sections.add((int) (rest % 10000));
		}
		boolean needZero = false;
		for (int i = sections.size() - 1; i >= 0; i--) {
			int section = sections.get(i);
			if (section == 0) {
				// An all-zero group sets needZero only when higher digits have been written, so
				// one zero goes before the next nonzero group.
				needZero = result.length() > start;
				continue;
			}
			// A zero is written when groups were skipped or when this group is below 1000, e.g.
			// 10005 gives groups [5, 1], written as 一万 then 零五.
			if (result.length() > start && (needZero || section < 1000)) {
				result.append(CHINESE_DIGITS[0]);
			}
			result.append(sectionToChinese(section)).append(CHINESE_SECTION_UNITS[i]);
			needZero = false;
		}
		// 十至十九读作“十”“十一”……
		if (value >= 10 && value < 20) {
			// Drops the leading 一 for 10 to 19, e.g. 一十二 becomes 十二. value is already positive
			// here, so -12 becomes 负十二.
			result.deleteCharAt(start);
		}
		return result.toString();
	}

	/**
	 * 一节（1 至 9999）的中文数字
	 */
	private static String sectionToChinese(int section) {
		StringBuilder text = new StringBuilder();
		boolean zero = false;
		// Scans thousands down to ones. A zero after a written digit makes one zero character
		// precede the next nonzero digit, and trailing zeros write nothing, e.g. 1005 gives 一千零五
		// and 1500 gives 一千五百.
		for (int pos = 3; pos >= 0; pos--) {
			// Digit at the current position, e.g. 2305 at pos 2 gives 2305 / 100 % 10 = 3.
			int digit = section / POWERS_OF_TEN[pos] % 10;
			if (digit == 0) {
				zero = text.length() > 0;
			} else {
				if (zero) {
					text.append(CHINESE_DIGITS[0]);
					zero = false;
				}
				text.append(CHINESE_DIGITS[digit]).append(CHINESE_UNITS[pos]);
			}
		}
		return text.toString();
	}
}

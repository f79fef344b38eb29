/*
 * Resolves the current user to supplier records. The user id from the request context selects
 * bos_bizpartneruser rows, and their distinct bizpartner ids select suppliers in bd_supplier or
 * resm_supplier. Each public getter then shapes that array into a pk list, a first element or an
 * org match. With no user id or no partner row, each user-based lookup returns an empty array or
 * list, or null. getSupplierInvitation stands apart and queries invitation sections by project.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 当前登录用户对应的供应商。
 * 用户经商务伙伴用户（bos_bizpartneruser：user、bizpartner、isAdmin）关联到商务伙伴；
 * 招采供应商（bd_supplier）与地产供应商（resm_supplier）都以 bizpartner 指向所属商务伙伴，
 * 供应商的 createorg 为其所属组织（为空表示各组织共用）。
 */
public class SupplierUtil {

	private static final String BIZPARTNER_USER = "bos_bizpartneruser";

	private static final String SUPPLIER = "bd_supplier";

	private static final String RESM_SUPPLIER = "resm_supplier";

	/**
	 * 当前用户的招采供应商id
	 */
	public static List<Object> getSupplierPkArray() {
		return toPkList(getSupplierByUser());
	}

	/**
	 * 当前用户的招采供应商，多个时取第一个；没有时为 null
	 */
	public static DynamicObject getSupplier() {
		DynamicObject[] suppliers = getSupplierByUser();
		// First means first in the order the load returns; no sort is requested.
		return suppliers.length == 0 ? null : suppliers[0];
	}

	/**
	 * 当前用户关联的全部招采供应商
	 */
	public static DynamicObject[] getSupplierByUser() {
		return loadByUser(SUPPLIER);
	}

	/**
	 * 当前用户在招标项目所属组织下的招采供应商：先取该组织创建的，再取各组织共用的；都没有时为 null
	 *
	 * @param bidProjectId 招标项目id
	 * @param orgPk        招标项目的组织id
	 */
	public static DynamicObject getSupplierByOrg(Object bidProjectId, Object orgPk) {
		DynamicObject shared = null;
		for (DynamicObject supplier : getSupplierByUser()) {
			DynamicObject org = supplier.getDynamicObject("createorg");
			// createorg may come back as a reference object or as a raw value, so either its pk or
			// the raw value is used.
			Object supplierOrgId = org == null ? supplier.get("createorg") : org.getPkValue();
			// A null org marks a shared supplier, and only the first one is kept. An org match,
			// compared as strings, returns at once even after a shared one. For example, suppliers
			// [A shared, B of org 100] give B for orgPk 100 and A for orgPk 200.
			if (supplierOrgId == null) {
				if (shared == null) {
					shared = supplier;
				}
			} else if (orgPk != null && supplierOrgId.toString().equals(orgPk.toString())) {
				return supplier;
			}
		}
		// The log is written only when null is returned.
		if (shared == null) {
			BizLog.log("招标项目" + bidProjectId + "的组织" + orgPk + "下没有当前用户的供应商");
		}
		return shared;
	}

	/**
	 * 当前用户的地产供应商，多个时取第一个；没有时为 null
	 */
	public static DynamicObject getRESMSupplier() {
		DynamicObject[] suppliers = loadByUser(RESM_SUPPLIER);
		return suppliers.length == 0 ? null : suppliers[0];
	}

	/**
	 * 当前用户的地产供应商id
	 */
	public static List<Object> getRESMSupplierByUserPkArray() {
		return toPkList(loadByUser(RESM_SUPPLIER));
	}

	/**
	 * 招标项目有效（未作废）的供应商邀请单的报名标段：每行 id 为报名标段分录id，entrysectionname 为标段名称
	 *
	 * @param bidProjectId 招标项目id
	 */
	public static DynamicObjectCollection getSupplierInvitation(String bidProjectId) {
		// bidProjectId must be a decimal string; Long.parseLong throws NumberFormatException
		// otherwise.
		return QueryServiceHelper.query(FormTypeConstants.getFormConstant("supplierinvitation", SupplierUtil.class),
				"bidenrollsection.id as id, bidenrollsection.sectionname as entrysectionname",
				new QFilter[] { new QFilter("bidproject", "=", Long.parseLong(bidProjectId)),
						new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()) });
	}

	/**
	 * 当前用户关联的商务伙伴id
	 */
	private static List<Object> getBizPartnerIds() {
		List<Object> bizPartnerIds = new ArrayList<>();
		String userId = RequestContext.get().getUserId();
		if (StringUtils.isEmpty(userId)) {
			return bizPartnerIds;
		}
		// The user id string is parsed as a long, so a non-numeric id throws
		// NumberFormatException.
		DynamicObjectCollection partnerUserColl = QueryServiceHelper.query(BIZPARTNER_USER, "bizpartner",
				new QFilter[] { new QFilter("user", "=", Long.parseLong(userId)) });
		for (DynamicObject partnerUser : partnerUserColl) {
			Object bizPartnerId = partnerUser.get("bizpartner");
			// Null partners are dropped and duplicates are kept once, so several links to one
			// partner load its suppliers only once.
			if (bizPartnerId != null && !bizPartnerIds.contains(bizPartnerId)) {
				bizPartnerIds.add(bizPartnerId);
			}
		}
		return bizPartnerIds;
	}

	private static DynamicObject[] loadByUser(String entityName) {
		List<Object> bizPartnerIds = getBizPartnerIds();
		// Returns early so no "in" filter is built from an empty list.
		if (bizPartnerIds.isEmpty()) {
			return new DynamicObject[0];
		}
		return BusinessDataServiceHelper.load(entityName, "id,number,name,bizpartner,createorg",
				new QFilter[] { new QFilter("bizpartner", "in", bizPartnerIds) });
	}

	private static List<Object> toPkList(DynamicObject[] suppliers) {
		List<Object> pkList = new ArrayList<>(suppliers.length);
		for (DynamicObject supplier : suppliers) {
			pkList.add(supplier.getPkValue());
		}
		return pkList;
	}
}

/*
 * Declares supplier-side handling of bid invitations: accepting chosen sections, and rejecting an
 * invitation with a boolean result.
 */
package kd.scm.ten.business.basedata;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 投标邀请服务：接受或拒绝招标方的投标邀请
 */
public interface ITenInvitationService {

	void acceptInvitation(DynamicObject data, List<String> sectionList, DynamicObject currentSupplier,
			HashMap<Long, DynamicObject> projectSectionMap);

	boolean rejectInvitation(DynamicObject invitation, String supplierId);
}

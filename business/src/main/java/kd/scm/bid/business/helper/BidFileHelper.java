/*
 * Copies the attachments of one bill's panel onto another bill's panel: copies of the source
 * entries are appended to the target's current list, and the combined list is uploaded to the
 * target panel.
 */
package kd.scm.bid.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * 招投标附件工具
 */
public class BidFileHelper {

	/**
	 * 把单据A附件面板的附件复制到单据B的附件面板，追加在B已有的附件之后
	 *
	 * @param sourceFormId 单据A的表单标识
	 * @param sourcePk 单据A的主键
	 * @param sourcePanelKey 单据A的附件面板标识
	 * @param targetFormId 单据B的表单标识
	 * @param targetPk 单据B的主键
	 * @param targetPanelKey 单据B的附件面板标识
	 */
	public static void copyFileFromAToB(String sourceFormId, Object sourcePk, String sourcePanelKey,
			String targetFormId, Object targetPk, String targetPanelKey) {
		List<Map<String, Object>> sourceFiles = AttachmentServiceHelper.getAttachments(sourceFormId, sourcePk,
				sourcePanelKey);
		// With nothing to copy, it returns before the target panel is read or uploaded.
		if (sourceFiles.isEmpty()) {
			return;
		}
		List<Map<String, Object>> targetFiles = AttachmentServiceHelper.getAttachments(targetFormId, targetPk,
				targetPanelKey);
		for (Map<String, Object> sourceFile : sourceFiles) {
			// Each source entry is added as a new map, so changes to the target list leave the
			// source maps alone. Nothing is deduplicated, so copying twice adds the entries twice.
			targetFiles.add(new HashMap<>(sourceFile));
		}
		// The whole list, old target entries plus new ones, is passed to upload.
		AttachmentServiceHelper.upload(targetFormId, targetPk, targetPanelKey, targetFiles);
	}
}

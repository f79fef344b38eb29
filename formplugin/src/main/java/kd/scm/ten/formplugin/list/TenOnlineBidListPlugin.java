/*
 * Limits the online bid list to one supplier's voided bills for one project, but only when it is
 * opened with custom param viewhistory equal to "viewhistory". These three conditions are the same
 * ones BidHistoryUtil.haveTenderHistory checks.
 */
package kd.scm.ten.formplugin.list;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.ten.formplugin.base.TenBaseListPlugin;

/**
 * 在线投标列表：从我的投标“投标历史”打开时（viewhistory），只列出该供应商在该项目已作废的投标单
 */
public class TenOnlineBidListPlugin extends TenBaseListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Any other value, or no param at all, leaves the list filters unchanged.
        if ("viewhistory".equals(showParameter.getCustomParam("viewhistory"))) {
            List<QFilter> filters = e.getQFilters();
            filters.add(new QFilter("bidproject", "=", showParameter.getCustomParam("bidProjectId")));
            filters.add(new QFilter("supplier", "=", showParameter.getCustomParam("supplier")));
            filters.add(new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal()));
        }
    }
}

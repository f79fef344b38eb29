/*
 * Checks what the my-tender list shows for the logged-in partner user. It covers which tenders
 * appear and the clarify and negotiate flags on each row. It also covers the names the tenderer
 * picker offers, the common filters and the revoke button's visibility. Rows are compared as
 * sorted strings of tenderer, status, clarify flag and negotiate flag. Here an empty clarify flag
 * shows as a double space, and a missing negotiate flag shows as null.
 */
package kd.scm.ten.formplugin.list;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class MyTenderListPluginTest extends MyTenderListFixture {

    @Test
    void listShowsTheUsersTenders() {
        // Li is a non-admin user of the same partner; Zhao is the admin of another partner.
        DynamicObject colleague = partnerUser(partner, false, "Li");
        DynamicObject stranger = partnerUser(save(create("bd_bizpartner")), true, "Zhao");
        tender(project, user, "TENDERED");
        tender(project, colleague, "PRETENDERED");
        // This project's deadline passed a day ago, so its PRETENDERED tender is listed as
        // UNTENDERED.
        tender(project(later(-DAY)), user, "PRETENDERED");
        tender(project, stranger, "TENDERED");
        clarification(project, later(DAY), "0");
        negotiation(project, "A", later(DAY), 1);

        ListView list = showList(null);
        // Wang, the main account, sees colleague Li's tender but not Zhao's.
        assertEquals("[Li PRETENDERED null UNNEGOTIATE, Wang TENDERED UNCLARIFIED UNNEGOTIATE, Wang UNTENDERED  null]",
                rows(list));
        // The revoke button stays hidden until the revoke parameter is set and the list is
        // refreshed.
        assertEquals(false, list.getVisible("btn_unsubmit"));
        assertEquals("[Wang, Li]", pickable(list));
        assertTrue(list.getFilterContainer().getCommonFilterColumns().size() > 0);

        // The name filter narrows the rows to Li, and the selected org is cached for the page.
        list.setFilterPanel(new QFilter("supplieruser.name", "like", "%Li%"), new QFilter("org.id", "=", org.getPkValue()));
        list.setSelectedMainOrgIds(Collections.singletonList((Long) org.getPkValue()));
        SystemParamServiceHelper.setAppParameter("bid", (Long) org.getPkValue(), "revoke", true);
        list.invokeOperation("refresh");
        assertEquals("[Li PRETENDERED null UNNEGOTIATE]", rows(list));
        assertEquals(org.getPkValue().toString(), list.getPageCacheValue("selectOrgId"));
        assertEquals(true, list.getVisible("btn_unsubmit"));

        // In history mode, sub-account Li sees only Li's own tender and picker entry, and no
        // common filter columns.
        login(colleague);
        list = showList("viewhistory");
        assertEquals("[Li PRETENDERED null UNNEGOTIATE]", rows(list));
        assertEquals("[Li]", pickable(list));
        assertTrue(list.getFilterContainer().getCommonFilterColumns().isEmpty());
    }

    @Test
    void rowFlagsFollowTheNewestNegotiationAndLiveClarifications() {
        // The three projects differ only in their negotiation and clarification data.
        DynamicObject past = project(later(DAY)), newest = project(later(DAY)), again = project(later(DAY));
        tender(past, user, "TENDERED");
        tender(newest, user, "DECIDED");
        tender(again, user, "SIGNED");
        negotiation(past, "A", later(-1000), 1);
        negotiation(newest, "A", later(DAY), 1);
        negotiation(newest, "B", later(DAY), 2);
        negotiation(again, "A", later(DAY), 1);
        clarification(past, later(-1000), "0");
        clarification(again, later(DAY), "1");
        clarification(newest, later(DAY), " ");
        // Newest: clarification " " counts as UNCLARIFIED, and its newest negotiation (B) gives
        // null. Again: clarification "1" gives blank, and a live A negotiation gives UNNEGOTIATE.
        // Past: both are expired, so blank and null.
        assertEquals("[Wang DECIDED UNCLARIFIED null, Wang SIGNED  UNNEGOTIATE, Wang TENDERED  null]", rows(showList(null)));

        // a main account without a partner counts as a sub-account, and its picker is not narrowed
        DynamicObject loner = partnerUser(null, true, "Sun");
        tender(past, loner, "TENDERED");
        login(loner);
        assertEquals("[Sun TENDERED  null]", rows(showList(null)));
        assertTrue(showList(null).openFilterPicker("supplieruser.name").getCustomQFilters().isEmpty());
    }

    /** The rows shown: tenderer, status, clarify flag and negotiate flag. */
    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            rows.add(row.getDynamicObject("tenderer").getString("name") + " " + row.getString("tenderstatus") + " "
                    + row.getString("clearstatus") + " " + row.getString("negotiatestatus"));
        }
        // Rows are sorted so the check does not depend on the list's row order.
        Collections.sort(rows);
        return rows.toString();
    }

    /** The names of the partner users the tenderer picker offers. */
    private static String pickable(ListView list) {
        // The picker's custom filters are applied to partner users to list the names it would
        // offer.
        List<QFilter> filters = list.openFilterPicker("supplieruser.name").getCustomQFilters();
        List<String> names = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "user.name",
                filters.toArray(new QFilter[0]))) {
            names.add(row.getString("user.name"));
        }
        return names.toString();
    }
}

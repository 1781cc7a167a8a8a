package com.mitavio.usms4kw;

import com.mitavio.usm.common.USMSOrganizationViewWrapper;
import com.mitavio.usm.model.USMSOrgMutiPView;
import com.mitavio.usm.model.USMSOrgMutiPViewNode;
import com.mitavio.usm.model.USMSPermission;
import com.mitavio.usm.model.USMSPermissionGroup;
import com.mitavio.usm.standin.USMSStandInServer;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.mitavio.usms4kw.StandIn.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ViewsAndPermissionsTest {

    @ClassRule
    public static final StandIn STAND_IN = new StandIn(null);
    private final USMS4KWRPCService service = USMS4KWRPCService.getInstance();

    private USMSOrgMutiPView view(String name) throws USMS4KWRPCServiceException {
        USMSOrgMutiPView view = new USMSOrgMutiPView();
        view.setName(name);
        return service.addTreeView(view);
    }

    private USMSOrgMutiPViewNode node(USMSOrgMutiPView view, USMSOrgMutiPViewNode parent, String name)
            throws USMS4KWRPCServiceException {
        USMSOrgMutiPViewNode node = new USMSOrgMutiPViewNode();
        node.setViewId(view.getId());
        // A null parent id makes the node a root of its view.
        node.setParentId(parent == null ? null : parent.getId());
        node.setName(name);
        return service.addTreeViewNode(node);
    }

    private static List<String> names(List<USMSOrgMutiPViewNode> nodes) {
        return nodes.stream().map(USMSOrgMutiPViewNode::getName).collect(Collectors.toList());
    }

    private USMSOrganizationViewWrapper relation(String orgId, String orgNumber, USMSOrgMutiPView view)
            throws USMS4KWRPCServiceException {
        USMSOrganizationViewWrapper wrapper = new USMSOrganizationViewWrapper();
        wrapper.setOrgId(orgId);
        wrapper.setOrgNumber(orgNumber);
        wrapper.setViewId(view.getId());
        return service.addOrgViewWrapper(wrapper);
    }

    private USMSPermission permission(String name, String groupId) throws USMS4KWRPCServiceException {
        USMSPermission permission = new USMSPermission();
        permission.setName(name);
        permission.setGroupId(groupId);
        return service.addPermission(permission);
    }

    @Test
    public void viewsAreBuiltAsTrees() throws Exception {
        USMSOrgMutiPView view = view("departments");
        assertEquals("departments", service.getTreeViewByTVID(view.getId()).getName());
        USMSOrgMutiPViewNode root = node(view, null, "head office");
        USMSOrgMutiPViewNode sales = node(view, root, "sales");
        node(view, sales, "sales north");
        node(view, root, "finance");
        // A second view with a node of its own checks that getViewTree keeps to the view it is
        // given.
        node(view("projects"), null, "all projects");

        sales.setName("sales and marketing");
        service.updateTreeViewNode(sales);
        assertEquals("sales and marketing", service.getTreeViewNodeById(sales.getId()).getName());

        // The tree nests children in the order they were added: head office has sales and
        // marketing, then finance, and sales and marketing has sales north.
        USMSOrgMutiPViewNode tree = service.getViewTree(view);
        assertEquals("head office", tree.getName());
        assertEquals(List.of("sales and marketing", "finance"), names(tree.getChildren()));
        assertEquals(List.of("sales north"), names(tree.getChildren().get(0).getChildren()));
    }

    @Test
    public void organisationsAreRelatedToViews() throws Exception {
        USMSOrgMutiPView regions = view("regions");
        USMSOrgMutiPView costs = view("costs");
        // The same organisation sits in two views, so a relation is looked up by organisation and
        // view together, either by org id or by org number.
        USMSOrganizationViewWrapper inRegions = relation("org-1", "001", regions);
        USMSOrganizationViewWrapper inCosts = relation("org-1", "001", costs);
        assertEquals(inCosts.getId(), service.getOrgWrapperByOrgIdAndViewId("org-1", costs.getId()).getId());
        assertEquals(inRegions.getId(), service.getOrgWrapperByOrgNumberAndViewId("001", regions.getId()).getId());

        // After the number changes, lookups find the relation under the new number only, and the
        // old number in that view gives null.
        inRegions.setOrgNumber("002");
        service.updateOrgViewWrapper(inRegions);
        assertEquals(inRegions.getId(), service.getOrgWrapperByOrgNumberAndViewId("002", regions.getId()).getId());
        assertNull(service.getOrgWrapperByOrgNumberAndViewId("001", regions.getId()));

        // Deletion takes the relation object; afterwards the lookup gives null rather than
        // throwing.
        service.deleteOrgViewWrapper(inCosts);
        assertNull(service.getOrgWrapperByOrgIdAndViewId("org-1", costs.getId()));
    }

    @Test
    public void permissionsAreKeptInGroups() throws Exception {
        // No group is added on its own; the groups listed below come from the group ids these
        // permissions carry.
        USMSPermission read = permission("read", "documents");
        USMSPermission write = permission("write", "documents");
        USMSPermission admin = permission("admin", "system");
        // The update is matched by the pid the server gave admin when it was added.
        admin.setName("administer");
        service.updatePermission(admin);
        assertEquals("administer", service.getPermissionByPid(admin.getPid()).getName());
        assertEquals(3, service.getPermissions().size());

        List<USMSPermissionGroup> groups = service.getPermissionGroups();
        // The assertion needs documents before system, and documents holds read and write, hence
        // the size of 2.
        assertEquals(List.of("documents", "system"), groups.stream().map(USMSPermissionGroup::getId).collect(Collectors.toList()));
        assertEquals(2, groups.get(0).getPermissions().size());

        // Read and admin are deleted in one call, which leaves write.
        service.delPermission(List.of(read, admin));
        assertEquals(List.of(write.getPid()), service.getPermissions().stream().map(USMSPermission::getPid).collect(Collectors.toList()));
        // A deleted pid gives null from getPermissionByPid, but updatePermission fails with
        // ERR_UNKNOWN.
        assertNull(service.getPermissionByPid(read.getPid()));
        assertCode(USMSStandInServer.ERR_UNKNOWN, () -> service.updatePermission(read));
    }
}

package com.mitavio.usm.module.api.rpc;

import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.usm.common.USMSOrganizationViewWrapper;
import com.mitavio.usm.model.USMSOrgMutiPView;
import com.mitavio.usm.model.USMSOrgMutiPViewNode;

/**
 * Stand-in for the maker's interface (stubs/): organisation views, their nodes, and the place of
 * an organisation in a view.
 */
public interface USMSMutiPViewRPCService {

    USMSOrgMutiPView addView(USMSOrgMutiPView view) throws HttpRPCException;

    USMSOrgMutiPView getViewByMPVID(String id) throws HttpRPCException;

    USMSOrgMutiPViewNode addViewNode(USMSOrgMutiPViewNode node) throws HttpRPCException;

    USMSOrgMutiPViewNode getViewNodeByID(String id) throws HttpRPCException;

    USMSOrgMutiPViewNode updateViewNode(USMSOrgMutiPViewNode node) throws HttpRPCException;

    USMSOrgMutiPViewNode getViewTree(USMSOrgMutiPView view) throws HttpRPCException;

    USMSOrganizationViewWrapper addOrgViewWrapper(USMSOrganizationViewWrapper wrapper) throws HttpRPCException;

    USMSOrganizationViewWrapper getOrgViewWrapperByOrgIdAndViewId(String orgId, String viewId) throws HttpRPCException;

    USMSOrganizationViewWrapper getOrgViewWrapperByOrgNumberAndViewId(String orgNumber, String viewId) throws HttpRPCException;

    USMSOrganizationViewWrapper updateOrgViewWrapper(USMSOrganizationViewWrapper wrapper) throws HttpRPCException;

    void delOrgViewWrapper(USMSOrganizationViewWrapper wrapper) throws HttpRPCException;
}

/*
 * Struts action that checks whether the current user may add a custom filter for the module named
 * in the request. If so, it forwards to customFilter and sets a request attribute naming that
 * module's list-view link; otherwise it forwards to AuthError.
 */
package com.calvodex.servicedesk.customfilter.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListViewFilterAction extends Action {
    
    /**
     * Keys are values of the module request parameter. A permitted module that is missing here
     * still forwards to customFilter, but with a null cclink attribute.
     */
    private static HashMap<String, String> forwardLinksMap = new HashMap<>();
    static {
        forwardLinksMap.put("project", "ProjectListView");
        forwardLinksMap.put("task", "ShowTaskDetails");
        forwardLinksMap.put("accountcontract", "ViewOtherContractView");
    }
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ActionForward newAf = null;
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        String cclink = null;
        String module = request.getParameter("module");
        if(CustomFilterUtil.getInstance().isAllowedToAddFilter(userid, module, false)){
            cclink = forwardLinksMap.get(module);
            newAf = mapping.findForward("customFilter");
            request.setAttribute("cclink", cclink);
        }
        else{
            newAf = mapping.findForward("AuthError");
        }
        return newAf;
    }
}

/*
 * Backs the author picker. All users are loaded in last, first, middle name order and filtered in
 * memory by a lowercased keyword. Up to AMOUNT_USERS_LIMIT matches are returned as a JSON array of
 * objects with name, email and id. A cmd other than search gets an empty array.
 */
package ru.briledex.portal.security.audit.web.portlet.action;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.OrderFactoryUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.servlet.ServletResponseUtil;
import com.liferay.portal.kernel.util.Constants;
import com.liferay.portal.kernel.util.ContentTypes;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.StringPool;

import java.io.IOException;
import java.util.List;

import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import ru.briledex.portal.security.audit.web.constants.AuditPortletKeys;

@Component(
        immediate = true,
        property = {
                "javax.portlet.name=" + AuditPortletKeys.AUDIT,
                "mvc.command.name=" + AuditPortletKeys.SEARCH_USER_ACTION
        },
        service = MVCResourceCommand.class
)
public class SearchUserResourceCommand implements MVCResourceCommand {

    private static final Log LOG = LogFactoryUtil.getLog(SearchUserResourceCommand.class);

    @Reference
    private UserLocalService userLocalService;

    @Reference
    private JSONFactory jsonFactory;

    @Reference
    private Portal portal;

    @Override
    public boolean serveResource(ResourceRequest request, ResourceResponse response) {
        // A missing cmd defaults to search; any other value skips the search and sends "[]".
        String cmd = ParamUtil.getString(request, Constants.CMD, Constants.SEARCH);
        JSONArray jsonArray = jsonFactory.createJSONArray();

        if (Constants.SEARCH.equals(cmd)) {
            // The keyword is lowercased once here, and each name part is lowercased in
            // isUserContainsKeyword, so matching ignores case.
            String searchQuery = ParamUtil.get(request, AuditPortletKeys.KEYWORDS_AUTHOR, StringPool.BLANK)
                    .toLowerCase();
            DynamicQuery dynamicQuery = userLocalService.dynamicQuery();
            dynamicQuery.addOrder(OrderFactoryUtil.asc(AuditPortletKeys.LAST_NAME));
            dynamicQuery.addOrder(OrderFactoryUtil.asc(AuditPortletKeys.FIRST_NAME));
            dynamicQuery.addOrder(OrderFactoryUtil.asc(AuditPortletKeys.MIDDLE_NAME));
            // The query has no restriction, so every user, in every company, is fetched before
            // filtering.
            List<User> users = userLocalService.dynamicQuery(dynamicQuery);
            for (User user : users) {
                // A blank keyword is contained in every string, so the first ten users in sort
                // order are returned.
                if (isUserContainsKeyword(user, searchQuery)) {
                    jsonArray.put(transformUserToJSON(user));
                    // Checked after each add, so the array holds at most ten entries.
                    if (jsonArray.length() >= AuditPortletKeys.AMOUNT_USERS_LIMIT) {
                        break;
                    }
                }
            }
        }

        sendJSON(response, jsonArray.toString());

        return false;
    }

    // Each name part is checked on its own. "ann" matches a first name "Anna", but "anna k"
    // matches no single part and fails.
    private boolean isUserContainsKeyword(User user, String keyword) {
        return user.getFirstName().toLowerCase().contains(keyword)
                || user.getMiddleName().toLowerCase().contains(keyword)
                || user.getLastName().toLowerCase().contains(keyword);
    }

    private JSONObject transformUserToJSON(User user) {
        JSONObject jsonObject = jsonFactory.createJSONObject();
        jsonObject.put(AuditPortletKeys.NAME, user.getFullName());
        jsonObject.put(AuditPortletKeys.EMAIL, user.getEmailAddress());
        jsonObject.put(AuditPortletKeys.ID, user.getUserId());
        return jsonObject;
    }

    // Writes straight to the underlying servlet response; an IOException is only logged, so the
    // client may get an empty or partial body.
    private void sendJSON(ResourceResponse response, String json) {
        try {
            response.setContentType(ContentTypes.APPLICATION_JSON);
            response.setCharacterEncoding(AuditPortletKeys.UTF_8);
            response.setStatus(HttpServletResponse.SC_OK);

            ServletResponseUtil.write(portal.getHttpServletResponse(response), json);
        } catch (IOException e) {
            LOG.error(e);
        }
    }
}

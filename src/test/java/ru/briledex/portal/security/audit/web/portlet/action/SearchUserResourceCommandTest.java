/*
 * Tests the user search resource command, which answers a JSON array of matching users. Each test
 * seeds users into the host and serves a request built from name/value pairs with a mocked
 * ResourceResponse. It then parses the JSON captured by the host's servletResponse, turning each
 * entry into "name email id" for comparison.
 */
package ru.briledex.portal.security.audit.web.portlet.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.portlet.ResourceResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.portlet.MockResourceRequest;

import ru.briledex.portal.security.audit.web.LiferayHost;

class SearchUserResourceCommandTest {

    private final LiferayHost host = LiferayHost.get();

    @Test
    void answersMatchingUsersAsJson() throws Exception {
        host.user(1L, "Ivan", "", "Petrov");
        host.user(2L, "Anna", "Ivanovna", "Sidorova");
        host.user(3L, "Oleg", "", "Kozlov");

        // IVAN matches first name Ivan and middle name Ivanovna regardless of case. Oleg Kozlov
        // has no part containing it.
        assertEquals(List.of("Ivan Petrov ivan@briledex.ru 1", "Anna Ivanovna Sidorova anna@briledex.ru 2"),
                search("keywordsAuthor", "IVAN"));
    }

    @Test
    void matchesEachNamePartInNameOrderUpToTheLimit() throws Exception {
        // For i from 1 to 12 the first names run User19 down to User8, and all of them contain
        // "user".
        for (long i = 1; i <= 12; i++) {
            host.user(i, "User" + (20 - i), "", "Zeta");
        }
        // Alpha matches only through the middle name Userovich and User only through the last
        // name. Nobody matches nothing and is left out.
        host.user(20L, "Boris", "Userovich", "Alpha");
        host.user(21L, "Boris", "", "User");
        host.user(22L, "Boris", "", "Nobody");

        List<String> users = search("keywordsAuthor", "user");

        // By last, first and middle name: Alpha, User, then the first eight Zetas by first name.
        assertEquals(10, users.size());
        assertEquals("Boris Userovich Alpha boris@briledex.ru 20", users.get(0));
        assertEquals("Boris User boris@briledex.ru 21", users.get(1));
        // As strings User10 sorts before User8 and User9, so entry 2 is User10 with id 10 and
        // entry 9 is User17 with id 3 (20 minus 17).
        assertEquals("User10 Zeta user10@briledex.ru 10", users.get(2));
        assertEquals("User17 Zeta user17@briledex.ru 3", users.get(9));
    }

    @Test
    void otherCommandAnswersEmptyArray() throws Exception {
        host.user(1L, "Ivan", "", "Petrov");

        // Any other cmd answers an empty array rather than failing, even though a user exists.
        assertEquals(List.of(), search("cmd", "delete"));
    }

    private List<String> search(String... parameters) throws Exception {
        host.component(new SearchUserResourceCommand()).serveResource(
                host.request(new MockResourceRequest(), parameters), mock(ResourceResponse.class));

        // The JSON is written to the host's servlet response, not to the mocked portlet response,
        // so it is read from there.
        JSONArray jsonArray = JSONFactoryUtil.createJSONArray(host.servletResponse.getContentAsString());
        List<String> users = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject user = jsonArray.getJSONObject(i);
            users.add(user.getString("name") + " " + user.getString("email") + " " + user.getString("id"));
        }
        return users;
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class HttpHandlersTest {

    @Test
    public void basicAuthSetsTheAuthorizationHeaderForAnyCredentials() throws Exception {
        Map<String, String> sent = new HashMap<>();
        new BasicAuth("a", "b").handleResponse(HttpConnections.of(new HashMap<>(), sent));
        assertEquals("Basic YTpi", sent.get("Authorization"));

        String user = "jos\u00e9", password = "p\u00e4ss";
        new BasicAuth(user, password).handleResponse(HttpConnections.of(new HashMap<>(), sent));
        String expected = java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        assertEquals("Basic " + expected, sent.get("Authorization"));
    }

    @Test
    public void cookieManagerSendsBackCookiesOfTheHostAndItsSubdomainsOnly() throws Exception {
        CookieManager cookies = new CookieManager();
        Map<String, Object> response = new HashMap<>();
        response.put("getHeaderFieldKey0", "content-type");
        response.put("getHeaderField0", "text/xml");
        response.put("getHeaderFieldKey1", "set-cookie");
        response.put("getHeaderField1", "ID=7:abc; Path=/");
        response.put("getHost", "example.org");
        assertFalse(cookies.shouldHandle(HttpConnections.of(response, new HashMap<>())));

        Map<String, Object> next = new HashMap<>();
        Map<String, String> sent = new HashMap<>();
        next.put("getURL", "http://chat.example.org:5280/http-poll");
        cookies.handleResponse(HttpConnections.of(next, sent));
        assertEquals("ID=7:abc; ", sent.get("cookie"));

        sent.clear();
        next.put("getURL", "http://other.net/");
        cookies.handleResponse(HttpConnections.of(next, sent));
        assertNull(sent.get("cookie"));
    }
}

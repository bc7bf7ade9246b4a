package unnamed;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.HttpConnection;

/** A test HttpConnection answering from a map (method name, or name + int argument) and recording request properties. */
final class HttpConnections {

    static HttpConnection of(final Map<String, Object> answers, final Map<String, String> requestProperties) {
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(),
                new Class[] {HttpConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setRequestProperty")) {
                        requestProperties.put((String) args[0], (String) args[1]);
                        return null;
                    }
                    String key = method.getName() + (args != null && args.length == 1 && args[0] instanceof Integer ? args[0] : "");
                    return answers.get(key);
                });
    }
}

/*
 * Checks that PathResolver maps an HTTP method and a path to an action name with path parameters,
 * and returns null where no route matches.
 */
package jp.co.cyrera.backlog.webwork.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class PathResolverTest {

    /**
     * A single resolver instance serves all three tests.
     */
    private final PathResolver resolver = new PathResolver();

    /**
     * There are no query parameters, so every parameter asserted below comes from the path itself.
     */
    private final Map<String, String[]> noParams = Collections.emptyMap();

    @Test
    public void issueUrlRoutesToViewIssueWithKey() {
        RoutingInfo info = resolver.resolve("GET", "/view/PRJ-12", noParams);
        assertEquals("ViewIssue", info.getActionName());
        assertEquals("PRJ-12", info.getParameters().get("key"));
    }

    @Test
    public void wikiPathParamsAreDecodedAndDiffWinsOverPage() {
        // The %2F is decoded after the path is split, so the page name is a/b in one parameter.
        RoutingInfo page = resolver.resolve("GET", "/wiki/PRJ/a%2Fb", noParams);
        assertEquals("ViewWiki", page.getActionName());
        assertEquals("a/b", page.getParameters().get("name"));

        // This path also fits the shape of a page path, yet the diff route is chosen. 3...5 yields
        // fromVersion 3 and toVersion 5, and Home is the page name.
        RoutingInfo diff = resolver.resolve("GET", "/wiki/PRJ/diff/3...5/Home", noParams);
        assertEquals("ViewWikiVersionDiff", diff.getActionName());
        assertEquals("3", diff.getParameters().get("fromVersion"));
        assertEquals("5", diff.getParameters().get("toVersion"));
        assertEquals("Home", diff.getParameters().get("name"));
    }

    @Test
    public void ipnAcceptsOnlyPostAndUnknownPathIsNotRouted() {
        // The same path gives null for GET and the handler for POST, so the route is bound to the
        // method.
        assertNull(resolver.resolve("GET", "/paypal/handle_ipn", noParams));
        assertEquals("PaypalIPNHandler", resolver.resolve("POST", "/paypal/handle_ipn", noParams).getActionName());
        assertNull(resolver.resolve("GET", "/nothing/here", noParams));
    }
}

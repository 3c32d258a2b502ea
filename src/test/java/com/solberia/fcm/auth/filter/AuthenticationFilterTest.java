/*
 * Drives AuthenticationFilter directly with mocked servlet objects. bindDataSource runs once per
 * class and binds an in-memory H2 database, filled from entitlement.sql, under the JNDI name
 * "auth". For each case, passes builds a fresh filter from a map of init parameters, calls init
 * and then doFilter for an ANALYST:READ session, and reports whether the chain was invoked. The
 * entitlement map is static, so name order runs the missing-data-source case before any successful
 * load fills it.
 */
package com.solberia.fcm.auth.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Filter configurations that web.xml does not hold, through init and doFilter, with the
 * servlet objects mocked and an H2 data source bound with Jetty's JNDI.
 * The entitlement map is static: the test that must find none runs first (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AuthenticationFilterTest {

    @BeforeClass
    public static void bindDataSource() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the filter
        // still finds the script's rows after the first connection closes.
        dataSource.setURL("jdbc:h2:mem:auth;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:entitlement.sql'");
        new InitialContext().bind("auth", dataSource);
    }

    /** Starts a filter and asks it for path as an ANALYST:READ holder; true if let through, else checks the redirect */
    private static boolean passes(String dataSourceName, String passthrough, String path) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sql-query", "SELECT url, privilege_name, access FROM entitlement");
        params.put("data-source-name", dataSourceName);
        params.put("no-access-page-url", "noaccess.html");
        params.put("entitlement-session-variable", "entitlements");
        params.put("unmatch-url-passthrough", passthrough);
        FilterConfig config = mock(FilterConfig.class, RETURNS_DEEP_STUBS);
        // Each init parameter is answered from params, so any name not put into the map reads as
        // null.
        when(config.getInitParameter(anyString())).thenAnswer(call -> params.get(call.getArgument(0)));
        // Deep stubs let the chained getContextPath call be stubbed; the expected redirect
        // "/app/noaccess.html" joins this "/app" with no-access-page-url.
        when(config.getServletContext().getContextPath()).thenReturn("/app");
        AuthenticationFilter filter = new AuthenticationFilter();
        filter.init(config);

        HttpServletRequest request = mock(HttpServletRequest.class, RETURNS_DEEP_STUBS);
        when(request.getServletPath()).thenReturn(path);
        when(request.getSession().getAttribute("entitlements")).thenReturn(Collections.singletonMap("ANALYST", "READ"));
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(request, response, chain);
        // Any call at all on the chain counts as letting the request through.
        boolean passed = !mockingDetails(chain).getInvocations().isEmpty();
        if (!passed) verify(response).sendRedirect("/app/noaccess.html");
        return passed;
    }

    @Test
    public void dataSourceUnknownToJndiLeavesProtectedPagesRefused() throws Exception {
        // With a JNDI name that resolves to nothing, no map is loaded and a protected page is
        // still refused.
        assertFalse(passes("jdbc/missing", "false", "/reports/index.html"));
    }

    @Test
    public void unmatchUrlPassthroughLetsOnlyUnmatchedRequestPass() throws Exception {
        // /other matches no entitlement row: it is refused by default and passes only with
        // passthrough on, while the matched /admin row stays refused for ANALYST:READ.
        assertFalse(passes("auth", "false", "/other/index.html"));
        assertTrue(passes("auth", "true", "/other/index.html"));
        assertFalse(passes("auth", "true", "/admin/index.html"));
    }
}

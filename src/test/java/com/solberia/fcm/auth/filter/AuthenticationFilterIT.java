/*
 * Tests the deployed authentication filter over plain HTTP. Each test signs in through login.jsp
 * with a chosen set of privileges and keeps only the session cookie. It then fetches pages without
 * following redirects, so a refusal shows up as "302" plus the no-access URL. get folds the status
 * and the body into one string, so each assertion compares a single value. setAccess edits the
 * entitlement table behind the running server, and the reset test restores the row in finally, so
 * the other tests still see the access levels loaded from entitlement.sql.
 */
package com.solberia.fcm.auth.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Scanner;

import org.junit.Test;

/**
 * The filter's jobs over HTTP, against the Jetty that the build starts with web.xml,
 * the data source of jetty-env.xml and the rows of entitlement.sql.
 */
public class AuthenticationFilterIT {

    private static final String BASE = "http://localhost:" + System.getProperty("jetty.port") + "/app";
    private static final String REFUSED = "302 " + BASE + "/noaccess.html";

    private static HttpURLConnection open(String path, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects must not be followed; otherwise getResponseCode would report the no-access
        // page's own 200, and REFUSED could never match.
        conn.setInstanceFollowRedirects(false);
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        return conn;
    }

    /** Signs in through the sign-in stand-in and returns the session cookie */
    private static String signIn(String... privileges) throws IOException {
        StringBuilder path = new StringBuilder("/login.jsp?");
        // Each privilege becomes its own parameter: signIn("A", "B") requests
        // "/login.jsp?&privilege=A&privilege=B", and signIn() requests "/login.jsp?" with no
        // privileges at all.
        for (String privilege : privileges) path.append("&privilege=").append(privilege);
        // Only the name=value part before the first ';' is kept, dropping attributes such as Path,
        // because that part is what a Cookie request header carries.
        return open(path.toString(), null).getHeaderField("Set-Cookie").split(";")[0];
    }

    /** Returns the status and the body, or the place redirected to */
    private static String get(String path, String cookie) throws IOException {
        HttpURLConnection conn = open(path, cookie);
        if (conn.getResponseCode() == 302) return "302 " + conn.getHeaderField("Location");
        // The "\A" delimiter makes the Scanner return the whole body as one token; an empty body
        // yields the status followed by a single space.
        Scanner body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
        return conn.getResponseCode() + " " + (body.hasNext() ? body.next().trim() : "");
    }

    private static void setAccess(String url, String access) throws SQLException {
        // AUTO_SERVER=TRUE lets this test process open the same file database that the running
        // Jetty already holds open.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + System.getProperty("auth.db") + ";AUTO_SERVER=TRUE", "", "");
             PreparedStatement update = conn.prepareStatement("UPDATE entitlement SET access = ? WHERE url = ?")) {
            update.setString(1, access);
            update.setString(2, url);
            // Expecting exactly one updated row makes a mistyped url fail here instead of silently
            // changing nothing.
            assertEquals(1, update.executeUpdate());
        }
    }

    @Test
    public void mapLoadedAtStartProtectsRowUrlsAndItsPrivilegesOpenThem() throws IOException {
        assertEquals(REFUSED, get("/reports/index.html", signIn()));
        assertTrue(get("/reports/index.html", signIn("ANALYST:READ")).startsWith("200 <p>Reports"));
    }

    @Test
    public void rootNoAccessPageAndIgnoredPathPassWithoutSessionMap() throws IOException {
        assertTrue(get("/", null).startsWith("200"));
        assertTrue(get("/noaccess.html", null).startsWith("200 <p>No access"));
        assertTrue(get("/login.jsp", null).startsWith("200"));
        // A path that starts under the passed-through login.jsp but climbs out with ".." must
        // still be refused.
        assertEquals(REFUSED, get("/login.jsp/../admin/index.html", null));
    }

    @Test
    public void withoutSessionMapPagesRedirectAndAjaxGetsJsonError() throws IOException {
        assertEquals(REFUSED, get("/reports/index.html", null));
        HttpURLConnection ajax = open("/reports/index.html", null);
        ajax.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        // A request marked as XMLHttpRequest gets a JSON error body instead of the redirect that
        // the plain request above receives.
        assertEquals("{\"error\":\"No access to the service\",\"status\":\"FAILED\",\"isAdmin\":false}",
                new Scanner(ajax.getInputStream(), "UTF-8").nextLine());
    }

    @Test
    public void readEntriesOpenToReadAndUpdateUpdateEntriesToUpdateOnly() throws IOException {
        String reader = signIn("ANALYST:READ", "ADMIN:READ");
        String updater = signIn("ANALYST:UPDATE", "ADMIN:UPDATE");
        assertTrue(get("/reports/index.html", reader).startsWith("200"));
        assertTrue(get("/reports/index.html", updater).startsWith("200"));
        assertTrue(get("/admin/index.html", updater).startsWith("200"));
        // ADMIN:READ is refused on /admin, while ADMIN:UPDATE passes and UPDATE also opens the
        // READ-level reports page.
        assertEquals(REFUSED, get("/admin/index.html", reader));
        assertEquals(REFUSED, get("/admin/index.html", signIn("ANALYST:UPDATE")));
    }

    @Test
    public void resetUrlReloadsChangedRowsForEntitledUsersOnly() throws Exception {
        String admin = signIn("ADMIN:UPDATE");
        String adminReader = signIn("ADMIN:READ");
        // Lowering /admin to READ in the database must not change the filter until the reset, and
        // a READ holder may neither reset nor enter before it.
        setAccess("/admin", "READ");
        try {
            assertEquals(REFUSED, get("/entitlement/reset", adminReader));
            assertEquals(REFUSED, get("/admin/index.html", adminReader));
            assertEquals("200 Entitlement Map has been reset", get("/entitlement/reset", admin));
            assertTrue(get("/admin/index.html", adminReader).startsWith("200"));
        } finally {
            // Restoring the row and resetting again brings the filter's map back in line with
            // entitlement.sql for the tests that follow.
            setAccess("/admin", "UPDATE");
            get("/entitlement/reset", admin);
        }
    }
}

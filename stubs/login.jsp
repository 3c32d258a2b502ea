<%-- Sign-in stand-in, not part of the filter: the application that uses the filter signs users in.
     This page stores the privileges given as ?privilege=NAME:ACCESS (READ or UPDATE) as a Map
     under the session variable named by 'entitlement-session-variable' in web.xml. --%>
<%@ page import="java.util.HashMap, java.util.Map" %><%
    Map<String, String> privileges = new HashMap<String, String>();
    String[] given = request.getParameterValues("privilege");
    for (int index = 0; given != null && index < given.length; index++) {
        String[] pair = given[index].split(":");
        privileges.put(pair[0], pair[1]);
    }
    session.setAttribute("entitlements", privileges);
%>Signed in with <%= privileges %>

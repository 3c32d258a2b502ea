/*
 * Runs a caller-supplied SQL query against a named data source and groups the rows into a nested
 * map of URL, then privilege name, then access level. The connection comes from AuthDbConnection,
 * and the connection, statement and result set are all closed on every exit, whether the method
 * returns or throws.
 */
package com.solberia.fcm.auth.filter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * AuthDao.java
 * Provides methods to fetch entitlement
 * information from database
 */
public class AuthDao{

    /**
    * Returns the entitlement information as map 
    * @return Map Object
    */
    public Map<String, Map<String, String>> getEntitlementMap(String dataSourceName, String query) throws Exception{
    
    
        Connection conn = null;
        Statement stmt = null; 
        ResultSet rs = null;
        // Stays null until the query has run, so no partial map is returned on failure.
        Map<String, Map<String, String>> entitlementMap = null;
        
        String url  = null ;
        String privilegeName  = null;
        String access  = null;
        Map<String, String> urlEntitlementMap = null ;

        try{
        
            conn = new AuthDbConnection().getConnection(dataSourceName);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            entitlementMap = new HashMap<String, Map<String, String>>();
            
            while(rs.next()){
            
                // Columns are read by position, so the query must select URL, privilege name and
                // access in that order; any further columns are ignored.
                url = rs.getString(1);
                
                privilegeName = rs.getString(2);
                access = rs.getString(3);

                urlEntitlementMap = entitlementMap.get(url);
                
                // The first row for a URL creates its inner map; later rows add to it. Rows
                // (/a,P1,READ) and (/a,P2,UPDATE) give {/a={P1=READ,P2=UPDATE}}.
                if(urlEntitlementMap == null){
                    
                    urlEntitlementMap = new HashMap<String, String>();
                    entitlementMap.put(url, urlEntitlementMap);
                    
                }
                // If a privilege repeats for the same URL, the later row's access replaces the
                // earlier one.
                urlEntitlementMap.put(privilegeName, access);
            }
            
            return entitlementMap;
            
        } catch (SQLException e) {
        
            throw e;
            
        }finally{
            
            // Each close has its own try, so a failure in one still lets the others close; such
            // errors are printed, not thrown.
            try{
                if(rs != null)   rs.close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            
            try{
                if(stmt != null)   stmt.close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
            
            try{
                if(conn != null) {conn.close();}
            }catch(Exception ex){
                ex.printStackTrace();
            }
            
            rs   = null;
            stmt = null;
            conn = null;
            
        } // finally
    } // getEntitlementMap
} //AuthDao class

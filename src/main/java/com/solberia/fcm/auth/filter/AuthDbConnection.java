/*
 * Looks up a DataSource by name through JNDI and returns a new connection from it, which the
 * caller must close.
 */
package com.solberia.fcm.auth.filter;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class AuthDbConnection{
 

 /**
  * Returns an open connection from the connection pool
  * @param dataSourceName The data source name of the connection pool 
  * @return Connection
  * @throws Exception 
  */
 public Connection getConnection(String dataSourceName) throws Exception{
 
  Connection conn = null;
        
        try {
      Context context=null;
      DataSource ds =null;
      Context envContext=null;
            try {
                context = new InitialContext();
                // The name is tried first exactly as given.
                ds = (DataSource) context.lookup(dataSourceName);
                conn = ds.getConnection();
            } catch (NamingException ne) {
                try {
                    // On a naming failure, the name is retried under java:/comp/env; if that also
                    // fails, its NamingException reaches the caller.
                    envContext = (Context) context.lookup("java:/comp/env");
                    ds = (DataSource) envContext.lookup(dataSourceName);
                    conn = ds.getConnection();
                } catch (NamingException e) {
                    throw e ;
                }
            }
       return conn;
       
     } catch (SQLException e) {
        // SQLException from getConnection is rethrown unchanged.
        throw e;
    }
 }
}

package com.solberia.fcm.auth.filter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationFilter implements Filter {

    private static String resetUrl;
	private static String query;
	private static String dataSourceName;
	private static String noAccessPage;
	private static String etltFile;
	private static String sessionVariableName;
	private static String[] ignorePath ;
	private boolean canSkipMissingEntlt ;
	private static Map<String, Map<String, String>> entitlementMap;

	private static final String READ = "READ";
	private static final String UPDATE = "UPDATE";
	
	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		
		//Noop
		
	} // destroy
	
	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        
        HttpSession hSession = req.getSession();
        
        String path = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
		
		try{
                    Map<String, String> entitlementSessionMap = (Map<String, String> ) hSession.getAttribute(sessionVariableName);

                    if("/".equals(path) || isNoAccessPage( req, path ) || isIgnorePath( path ) ){
                            chain.doFilter( request, response );
                    }else if(entitlementSessionMap==null){
                            System.out.println("###################### SESSION MAP IS NULL ############################# " + sessionVariableName);
                            redirectToNaPage( req, res );
                    }else if(!path.equalsIgnoreCase(resetUrl) && isPageAccessAllowed(path, entitlementSessionMap)){
                            chain.doFilter( request, response );
                    }else if(path.equalsIgnoreCase(resetUrl) && isPageAccessAllowed(path, entitlementSessionMap)){
                            //RESET ENTITLEMENT MAP
                            try{
                                initEntitlementMap();
                                System.out.println("############ REST ENTITLEMAP ############" );
                            }catch(Exception e){
                                System.out.println("############ CANNOT NOT RESET ENTITLEMENT MAP ############");
                                e.printStackTrace();
                                throw e;
                            }
                            response.setContentType("text/html");
                            res.getWriter().write("Entitlement Map has been reset");
                    }else{
                            redirectToNaPage( req, res );
                    }//else
            } catch (Exception ex) {
                    ex.printStackTrace();
                    redirectToNaPage( req, res );
            }
	}
	
	/**
	 * Checks whether the request targets the no access page itself
	 * @param HttpServletRequest req The current request
	 * @param String path The request URI not including the servlet context
	 * @return boolean Returns true if the request is for the no access page
	 */
	private boolean isNoAccessPage(HttpServletRequest req, String path){
		if(noAccessPage == null){
			return false;
		}
		return noAccessPage.equals(req.getRequestURI()) || noAccessPage.equals(path);
	}

	/**
	 * Allow pass through request violation of entitlement
	 * @param String path The request URI not including the servlet context
	 * @return boolean Returns true if resource match with non-listed URL
	 */
        private boolean isIgnorePath(String path){
            if(ignorePath != null){
                for(int index=0; index < ignorePath.length; index++){
                    if(path.indexOf( ignorePath[index] )==0){
                            return true;
                    }
                }//for

                return false;
            }else{
                return false;
            }
        }
	/**
	 * Searches the user specific entitlement set of a resource 
	 * @param String path The request URI not including the servlet context
	 * @param Map entitlementSessionMap The entitlement set specific to that user
	 * @return boolean Returns true if resource match with user specific entitlement set
	 */
	private boolean isPageAccessAllowed(String path , 
										Map<String, String> entitlementSessionMap){
		
		String[] pathArray = path !=null ? path.split("/"): null;
		
		if(pathArray == null) return false;
		
		StringBuffer sb = new StringBuffer();
		
		Map<String, String> urlEntitlementMap = null;
		Iterator<String> it= null;
		String sessionEntAccess = null;
		String key = null;
		
		for(int index = 0; index < pathArray.length; index++){
		
			if(pathArray[index] != null && !pathArray[index].trim().isEmpty()){
				sb.append("/");
				sb.append(pathArray[index]);
			}
			
			urlEntitlementMap =  entitlementMap.get( sb.toString());
			if(urlEntitlementMap != null){
				it = urlEntitlementMap.keySet().iterator();
				while( it.hasNext()){
					key = it.next();
					sessionEntAccess = entitlementSessionMap.get(key);
					
					if(sessionEntAccess != null){
						if(UPDATE.equalsIgnoreCase(urlEntitlementMap.get(key)) &&
						   UPDATE.equalsIgnoreCase(sessionEntAccess)){
							return true;
						}else if(READ.equalsIgnoreCase(urlEntitlementMap.get(key)) &&
									(UPDATE.equalsIgnoreCase(sessionEntAccess) || READ.equalsIgnoreCase(sessionEntAccess)) ){
							return true;
						}
					}
				}
			}
		}
        if(canSkipMissingEntlt && it == null){ // no entry for the path or a path above it
            return true;
        }
        System.out.println("###################### NO ACCESS TO :: " + sb.toString());
		return false;
	}
	
	/**
	 * Initialize the filter
	 * This method needs to be called before doFilter method
	 * @param FilterConfig filterConfig
	 * @exception ServletException
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	
		
	
		try{
			query = filterConfig.getInitParameter( "sql-query" );

			dataSourceName = filterConfig.getInitParameter("data-source-name");
            etltFile = filterConfig.getInitParameter("entitlement-file");
            resetUrl = filterConfig.getInitParameter("entitlement-reload-url");
			noAccessPage =  filterConfig.getServletContext().getContextPath()+"/"+filterConfig.getInitParameter("no-access-page-url");
			sessionVariableName = filterConfig.getInitParameter("entitlement-session-variable");
            String ignorePathStr = filterConfig.getInitParameter("ignore-url-list");
            String canSkipMissingEntltStr = filterConfig.getInitParameter("unmatch-url-passthrough");

            try{
                canSkipMissingEntlt = canSkipMissingEntltStr != null ? Boolean.parseBoolean( canSkipMissingEntltStr ) : false;
            }catch(Exception e){
                System.out.println("###################### ERROR :: "+e.getMessage());
            }

            ignorePath = ignorePathStr != null ? ignorePathStr.split(","):null;


            System.out.println("resetUrl - " + resetUrl );
			System.out.println("query - "+query);
			System.out.println("dataSourceName - "+dataSourceName);
			System.out.println("entitlement file - "+etltFile);			
			System.out.println("noAccessPage - "+noAccessPage);
			System.out.println("entitlement-session-variable - "+sessionVariableName);
            System.out.println("ignore-url-list - "+ignorePathStr);
            System.out.println("unmatch-url-passthrough - "+canSkipMissingEntlt);
			
			if( sessionVariableName == null){
				System.out.println("############ 'entitlement-session-variable' IS NOT DEFINED IN WEB.XML  ############");
			}

			if((query == null || dataSourceName == null) && etltFile == null){
				System.err.println("############ ['sql-query' and 'data-source-name'] or ['entitlement-file'] IS NOT DEFINED IN WEB.XML. SO CANNOT CREATE ENTITLEMENT MAP ############");
			}

			//Init Entitlement Map
			initEntitlementMap();

		}catch(Exception e){
			System.err.println("############ CANNOT INITILIZE ENTITLEMENT MAP ############");
			e.printStackTrace();
		}//catch


	}//init
	
	/**
	 * This method initializes the entitlement map
	 */
	private static void initEntitlementMap() throws Exception{

		if(query != null && dataSourceName != null){
			entitlementMap = new AuthDao().getEntitlementMap(dataSourceName, query);
			System.out.println("entitlementMap :: "+entitlementMap);
		}

	}
	
	
	/**
	 * Redirects request to a page that denies access 
	 * The redirect page can be an error page or a message page
	 */
	private void redirectToNaPage(HttpServletRequest req, HttpServletResponse res){
	
		try{
			
			if("XMLHttpRequest".equalsIgnoreCase(req.getHeader("X-Requested-With") ) ){
			
				System.out.println("############ NO ACCESS TO AJAX REQUSET  ############");
                res.setContentType("application/json");
				res.getWriter().write("{\"error\":\"No access to the service\",\"status\":\"FAILED\",\"isAdmin\":false}");
			
			}else if( noAccessPage != null ){
				res.sendRedirect( noAccessPage );
			}else{
				System.out.println("############ REDIRECT PAGE 'no-access-page-url' IS NOT DEFINED IN WEB.XML ############");
			}
		
		}catch(IOException e){
			System.out.println("############ EXCEPTION WHEN REDIRECTING TO NO ACCESS PAGE ############");
			e.printStackTrace();		
		}
	
	}
}
